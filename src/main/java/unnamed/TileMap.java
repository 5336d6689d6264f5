/*
 * Loads a map either from packed asset files (scene.dat for the name and info points, a numbered
 * .map file for the layers and effects) or from a byte array, and keeps three tile layers plus a
 * per-cell pass bitmap. render paints the base and overlay tiles into a shared off-screen cache
 * only when needsRedraw is set, then copies the camera window to the screen. The decor layer,
 * markers, effects, entities and path arrows are drawn on top, each shifted by cameraX/cameraY
 * tiles and offsetX/offsetY pixels. Pathfinding turns passFlags into a four-neighbour node graph
 * on the first findPath after a load, runs a breadth-first search and fills pathQueue or drawPath.
 * Entities live in a static array shared by every instance and are changed from packet readers;
 * the expected order is loadMap, then setCameraPosition, then render and the draw methods.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

/**
 * 地图渲染与寻路系统
 * 负责管理地图瓦片显示、层数据、动画效果、寻路和地图实体的绘制
 * 支持多层（基础层/覆盖层/装饰层）和标记点的地图系统
 */
public class TileMap {
    private byte tilesetId;                                             // 当前瓦片集ID
    private int cameraX;                                                 // 镜头（左上角）所在瓦片X坐标
    private int cameraY;                                                 // 镜头（左上角）所在瓦片Y坐标
    private byte[][] baseLayer;                                          // 基础地形层
    private byte[][] overlayLayer;                                        // 覆盖层
    private byte[][] decorLayer;                                          // 装饰层
    private byte[][] passFlags;                                          // 通行位标志位图，0不可走、1可走、2为标记点
    /**
     * Number of three-byte overlay records read by the last load.
     */
    private int overlayCount;
    /**
     * Number of three-byte decor records read by the last load.
     */
    private int decorCount;
    private short mapFileId;                                               // 当前加载的地图文件ID
    private Picture baseImage;                                      // 基础地形图像
    private Picture overlayImage;                                     // 覆盖层图像
    private Picture decorImage;                                     // 装饰层图像
    public static PicItem[] entities;                               // 地图实体列表
    public static int viewCols;                                       // 屏幕可视列数
    public static int viewRows;                                       // 屏幕可视行数
    /**
     * Half the screen in whole tiles, used to centre the camera on a cell; with a 240 pixel wide
     * screen, 240 / 32 = 7 and 7 / 2 = 3 in integer division.
     */
    public static final int marginX = MainCanvas.screenWidth / 32 / 2;                    // 水平方向缓冲区瓦片数
    public static final int marginY = MainCanvas.screenHeight / 32 / 2;                    // 垂直方向缓冲区瓦片数
    /**
     * Holds the base and overlay layers of the whole map at 32 pixels per tile, with tile (0,0) at
     * pixel (0,0), so render copies from it at the camera's pixel position.
     */
    private static Picture mapCache;                               // 地图缓存图像
    /**
     * Set by loadMap, refresh and render when the cache is replaced; render clears it after
     * repainting the cache, so tile changes show only after one of these.
     */
    private boolean needsRedraw = true;                                  // 是否需要重绘缓存
    /**
     * Runs 0 to 7; drawMarkers draws with it and then advances it once per call.
     */
    private int animFrame;                                               // 地图特殊标记帧索引
    /**
     * For each point the code uses kind as the tile X, level as the tile Y and posY as a tag that
     * findNearestMapInfo matches.
     */
    private FrameData[] mapInfos;                   // 地图中一些需要特殊标记的点
    /**
     * Number of valid entries in mapInfos; every loop over mapInfos is bounded by this, not by the
     * array length.
     */
    private byte mapInfoCount;
    private SlotState[] effects;           // 地图动画资源
    /**
     * Number of valid entries in effects; set only by loadMapFile.
     */
    private byte effectCount;
    /**
     * Holds one node per passable cell after buildNodeGraph; findNode searches it linearly.
     */
    Vector pathNodes = new Vector();                          // 寻路节点列表
    /**
     * Read by getPathStartX/getPathStartY and shortened by advancePath, so its head is always the
     * next cell to enter.
     */
    Vector pathQueue = new Vector();                                       // 移动路径节点队列（起点->终点顺序，不含起点）
    public int pendingSteps = 0;                                          // 待处理步数，非零时视为仍有路径
    public int extraCount = 0;
    /**
     * Cleared by every load so the next findPath rebuilds pathNodes from the new passFlags; set
     * once the graph is built.
     */
    private boolean graphDirty = false;                                 // 寻路节点图是否已构建
    public Vector drawPath = new Vector();                                           // 用于绘制的路径节点（起点->终点顺序）
    private byte loadedTilesetId;                                         // 已加载的瓦片集ID
    public short currentMapId;                                          // 当前加载的地图ID
    private int screenOffsetX;                                        // 地图在屏幕上的水平偏移
    private int screenOffsetY;                                        // 地图在屏幕上的垂直偏移
    private int screenWidth;                                       // 屏幕宽度
    private int screenHeight;                                      // 屏幕高度
    public int viewTilesW;                         // 屏幕可视宽度（瓦片数）
    public int viewTilesH;                         // 屏幕可视高度（瓦片数）
    private Animation transitionSprite;                          // 标记点动画
    private Picture arrowImage;                       // 路径箭头图
    public int mapWidth;                                            // 地图宽度（瓦片数）
    public int mapHeight;                                           // 地图高度（瓦片数）
    public int loadState;                                                 // 当前加载状态
    public int offsetX;                                                   // 水平偏移像素
    public int offsetY;                                                   // 垂直偏移像素
    /**
     * drawPathArrows places arrows relative to these, so arrows line up with the last frame
     * painted, not a camera moved since.
     */
    public int drawCellX;            // 最近一次绘制地图时的镜头瓦片X坐标
    public int drawCellY;            // 最近一次绘制地图时的镜头瓦片Y坐标
    public String mapName;                                              // 地图显示名称
    /**
     * Drawn by drawMarkers whenever non-null, with no visibility check.
     */
    public FrameData heroPoint; // 待标记的目的地

    TileMap(GameEngine engine) {
        int cols = MainCanvas.screenWidth / 32;
        // Rounds the column count up so a partly shown tile is counted; a 240 pixel width gives 7
        // full tiles plus a 16 pixel remainder, so viewCols is 8.
        viewCols = MainCanvas.screenWidth % 32 != 0 ? cols + 1 : cols;
        int rows = MainCanvas.screenHeight / 32;
        viewRows = MainCanvas.screenHeight % 32 != 0 ? rows + 1 : rows;
        // -1 never equals a loaded tileset byte read from a file here, so the first
        // loadLayerImages call always loads images.
        loadedTilesetId = -1;
        // loadMap only loads when the id differs from this, so a fresh instance asked for map 0
        // loads nothing.
        currentMapId = 0;
        screenOffsetX = 0;
        screenOffsetY = 0;
        screenWidth = MainCanvas.screenWidth;
        screenHeight = MainCanvas.screenHeight;
        // Rounded down, unlike viewCols; the decor layer is drawn over this many tiles and widened
        // by one only on the side an offset exposes.
        viewTilesW = screenWidth / 32;
        viewTilesH = screenHeight / 32;
        transitionSprite = SpriteCache.getInstance().loadPicture("trans", "trans");
        arrowImage = ImageManager.getInstance().getByName("/res/pic/PathArrow.png");
        if (mapCache == null) {
            // Shared by every instance and made at no less than 1024 x 960. render replaces it
            // when a map does not fit.
            mapCache = Picture.createEmpty(Math.max(1024, screenWidth), Math.max(960, screenHeight));
        }
    }

    /**
     * 读取地图实体数据
     * 从数据包中解析实体信息
     *
     * @param reader 数据包读取器
     */
    public static void readEntities(PacketReader reader) {
        // Record layout per entity: byte kind, int id, byte flags, byte tileX, byte tileY.
        PicItem.instanceCount = reader.readByte();
        entities = null;
        // The array is replaced before the count check, so a zero count still drops every earlier
        // entity.
        entities = new PicItem[96];
        if (PicItem.instanceCount == 0) {
            return;
        }
        // The array holds at most 96 entries; only the first 96 records are read.
        if (PicItem.instanceCount > 96) {
            PicItem.instanceCount = 96;
        }
        for (int i = 0; i < PicItem.instanceCount; ++i) {
            entities[i] = new PicItem();
            entities[i].kind = reader.readByte();
            entities[i].id = reader.readInt();
            entities[i].flags = reader.readByte();
            entities[i].tileX = reader.readByte();
            entities[i].tileY = reader.readByte();
        }
    }

    /**
     * 将最终路径节点转换到路径队列
     * 将终点到起点的父节点链逆序为起点到终点的顺序
     *
     * @param finalNode 路径终点节点
     */
    private void setPath(QuadNode finalNode) {
        // The start node has a null parent (findPath sets it), so the walk stops before it and the
        // queue holds only steps to take; for start S, then A, then end B, B is inserted first and
        // then A in front, giving [A, B].
        pathQueue.removeAllElements();
        for (QuadNode node = finalNode; node.parent != null; node = node.parent) {
            pathQueue.insertElementAt(node, 0);
        }
    }

    /**
     * 加载地图信息（从scene.dat）
     * 读取地图名称、瓦片文件ID和特殊标记点信息
     *
     * @param mapId 地图ID
     * @return 始终返回true
     */
    private boolean loadMapInfo(int mapId) {
        // Must hold the name, file id, count and all info bytes of one entry, since each entry is
        // read into it from index 0.
        final byte[] buf = new byte[5120];
        try {
            InputStream is = Tools.openCommonAsset("/res/dat/scene.dat");
            // The file opens with a two-byte entry count.
            is.read(buf, 0, 2);
            short count = Tools.readShort(buf, 0);
            int foundIdx = -1;
            short offset = 0;
            short id = 0;
            // Entries are read one after another until the id matches; each starts with a short id
            // and a short name length.
            for (short i = 0; i < count; ++i) {
                is.read(buf, 0, 4);
                id = Tools.readShort(buf, 0);
                offset = Tools.readShort(buf, 2);
                // Reads the name, a two-byte map file id and a one-byte info count into buf
                // starting at 0, overwriting the previous entry.
                is.read(buf, 0, offset + 3);
                mapInfoCount = buf[offset + 2];
                if (mapInfoCount > 0) {
                    // Info points follow the count at four bytes each, placed right after the
                    // count byte so the parse below can walk them.
                    is.read(buf, offset + 3, 4 * mapInfoCount);
                }
                // Breaking here leaves buf holding exactly the matched entry, which the branch
                // below parses.
                if (id == mapId) {
                    foundIdx = 0;
                    break;
                }
            }
            // With no match, mapName, mapFileId and mapInfos keep their previous values.
            // mapInfoCount is reset to zero so no info points are used.
            if (foundIdx == -1) {
                Tools.logDebug("loadMapInfo:can't find id=" + mapId);
                mapInfoCount = 0;
            } else {
                // The name is the first offset bytes; the map file id and the info count follow
                // it.
                mapName = Tools.readString(buf, 0, offset);
                int bufOffset = 0 + offset;
                mapFileId = Tools.readShort(buf, bufOffset);
                int n = bufOffset + 2;
                int mapInfoOffset = n + 1;
                mapInfoCount = buf[n];
                if (mapInfoCount > 0) {
                    mapInfos = new FrameData[mapInfoCount];
                    int infoIdx = 0;
                    // Each point is byte kind, byte level, short posY; with offset 6 the first
                    // point starts at 9, reads kind at 9, level at 10, posY at 11 and 12, and the
                    // next point starts at 13.
                    while (infoIdx < mapInfoCount) {
                        mapInfos[infoIdx] = new FrameData();
                        FrameData fd = mapInfos[infoIdx];
                        int kindN = mapInfoOffset + 1;
                        fd.kind = buf[mapInfoOffset];
                        FrameData fd2 = mapInfos[infoIdx];
                        int levelN = kindN + 1;
                        fd2.level = buf[kindN];
                        mapInfos[infoIdx].posY = Tools.readShort(buf, levelN);
                        mapInfoOffset = levelN + 2;
                        Tools.logDebug("map load info read a " + mapInfos[infoIdx].kind + ", " + mapInfos[infoIdx].level + ", d = " + mapInfos[infoIdx].posY);
                        ++infoIdx;
                    }
                }
            }
            is.close();
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * 解析地图瓦片数据
     * 处理基础层（最高位为1表示不可通行）、覆盖层和装饰层数据
     *
     * @param mapData 原始地图数据字节数组
     * @return 解析是否成功
     */
    private boolean parseMapData(byte[] mapData) {
        // Layout: byte width, byte height, width*height base bytes row by row, short overlay
        // count, three-byte overlay records, short decor count, three-byte decor records.
        if (mapData.length < 2) {
            return false;
        }
        // The size bytes are signed, so a width above 127 reads as negative and is rejected by the
        // check below.
        int width = mapData[0];
        int height = mapData[1];
        // Requires the base grid and the overlay count; the later records are read only as far as
        // the data goes.
        if (width < 0 || height < 0 || mapData.length < 2 + width * height + 2) {
            return false;
        }
        mapWidth = width;
        mapHeight = height;

        // Every layer is indexed [x][y], while the byte stream is row by row, so the fill loops
        // swap the order.
        baseLayer = new byte[mapWidth][mapHeight];
        overlayLayer = new byte[mapWidth][mapHeight];
        decorLayer = new byte[mapWidth][mapHeight];
        passFlags = new byte[mapWidth][mapHeight];
        for (int i = 0; i < mapWidth; ++i) {
            for (int j = 0; j < mapHeight; ++j) {
                // Empty means -1 for the base and decor layers and 0 for the overlay layer; every
                // cell starts passable.
                baseLayer[i][j] = -1;
                overlayLayer[i][j] = 0;
                decorLayer[i][j] = -1;
                passFlags[i][j] = 1;
            }
        }
        int offset = 2;
        for (int y = 0; y < mapHeight; ++y) {
            for (int x = 0; x < mapWidth; ++x) {
                int tileVal = mapData[offset++];
                // A set high bit marks a blocked cell and the tile index is the low seven bits;
                // byte -126 gives tile -126 + 128 = 2 with passFlags 0.
                if (tileVal < 0) {
                    baseLayer[x][y] = (byte) (tileVal + 128);
                    passFlags[x][y] = 0;
                } else {
                    baseLayer[x][y] = (byte) tileVal;
                }
            }
        }
        overlayCount = Tools.readShort(mapData, offset);
        offset += 2;
        // Stops early when fewer bytes remain than the count claims, so a short array loads the
        // records that are complete.
        for (int i = 0; i < overlayCount && offset + 3 <= mapData.length; ++i) {
            setLayerCell(overlayLayer, mapData, offset);
            offset += 3;
        }
        // Missing decor data gives a count of zero.
        decorCount = (offset + 2 <= mapData.length) ? Tools.readShort(mapData, offset) : 0;
        offset += 2;
        for (int i = 0; i < decorCount && offset + 3 <= mapData.length; ++i) {
            setLayerCell(decorLayer, mapData, offset);
            offset += 3;
        }
        // Forces findPath to rebuild the node graph for the new pass bitmap.
        graphDirty = false;
        return true;
    }

    /**
     * Each record is x, y, value; records that point outside the map are skipped.
     */
    private void setLayerCell(byte[][] layer, byte[] data, int offset) {
        int x = data[offset];
        int y = data[offset + 1];
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            layer[x][y] = data[offset + 2];
        }
    }

    /**
     * 将终点到起点的父节点链逆序存入绘制路径
     *
     * @param finalNode 路径终点节点
     */
    private void setDrawPath(QuadNode finalNode) {
        // Same chain walk as setPath, but fills the list drawPathArrows reads, leaving pathQueue
        // unchanged.
        drawPath.removeAllElements();
        for (QuadNode node = finalNode; node.parent != null; node = node.parent) {
            drawPath.insertElementAt(node, 0);
        }
    }

    /**
     * 在寻路节点列表中查找指定瓦片的节点
     *
     * @return 找到的节点，没有则为null
     */
    private QuadNode findNode(int cellX, int cellY) {
        // Linear scan, so each lookup costs one pass over every node and buildNodeGraph grows with
        // the square of the passable cell count.
        QuadNode node;
        for (int i = 0; i < pathNodes.size(); ++i) {
            node = (QuadNode) pathNodes.elementAt(i);
            if (node.cellX == cellX && node.cellY == cellY) {
                return node;
            }
        }
        node = null;
        return node;
    }

    /**
     * Bit 0 of passFlags; no bounds check, so callers keep the cell inside the map.
     */
    private boolean isPassable(int cellX, int cellY) {
        return (passFlags[cellX][cellY] & 1) != 0;
    }

    /**
     * Bit 1, set by markTriggers for info-point cells; the bit does not change bit 0.
     */
    private boolean isSpecialTile(int cellX, int cellY) {
        return (passFlags[cellX][cellY] & 2) != 0;
    }

    /**
     * 瓦片集变化时释放旧的图层图像并加载新图像
     */
    private void loadLayerImages() {
        // Image loading happens only when the tileset changes, so a reload of the same tileset
        // keeps the current images.
        if (tilesetId != loadedTilesetId) {
            loadedTilesetId = tilesetId;
            if (baseImage != null) {
                baseImage.release();
            }
            baseImage = null;
            if (overlayImage != null) {
                overlayImage.release();
            }
            overlayImage = null;
            if (decorImage != null) {
                decorImage.release();
            }
            decorImage = null;
            // The garbage collection request and the pause run after the old images are released
            // and before the three new ones load.
            System.gc();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // Base, overlay and decor sheets share the tileset id and differ by the suffix _1, _2
            // and _3.
            baseImage = Tools.loadImage("/res/map/map" + tilesetId + "_1.png");
            overlayImage = Tools.loadImage("/res/map/map" + tilesetId + "_2.png");
            decorImage = Tools.loadImage("/res/map/map" + tilesetId + "_3.png");
        }
    }

    /**
     * 从地图文件读取瓦片集、各图层和动画效果数据
     *
     * @return 始终返回true
     */
    private boolean loadMapFile() {
        // Layout: byte tileset, byte width, byte height, width*height base bytes row by row, then
        // overlay and decor blocks each with a two-byte count and three-byte records, then a byte
        // effect count and three bytes per effect.
        byte[] buf = new byte[3000];
        try {
            InputStream is = Tools.openCommonAsset("/res/map/" + mapFileId + ".map");
            tilesetId = (byte) is.read();
            mapWidth = is.read();
            mapHeight = is.read();
            Tools.logDebug("map loaddata mapw = " + mapWidth + ", maph = " + mapHeight);
            baseLayer = new byte[mapWidth][mapHeight];
            overlayLayer = new byte[mapWidth][mapHeight];
            decorLayer = new byte[mapWidth][mapHeight];
            passFlags = new byte[mapWidth][mapHeight];
            for (int i = 0; i < mapWidth; ++i) {
                for (int j = 0; j < mapHeight; ++j) {
                    baseLayer[i][j] = -1;
                    overlayLayer[i][j] = 0;
                    decorLayer[i][j] = -1;
                    passFlags[i][j] = 1;
                }
            }
            // The whole base grid is read at once; the same high-bit rule as parseMapData marks
            // blocked cells.
            is.read(buf, 0, mapWidth * mapHeight);
            for (int y = 0; y < mapHeight; ++y) {
                for (int x = 0; x < mapWidth; ++x) {
                    int tileVal = buf[mapWidth * y + x];
                    if (tileVal < 0) {
                        baseLayer[x][y] = (byte) (tileVal + 128);
                        passFlags[x][y] = 0;
                    } else {
                        baseLayer[x][y] = (byte) tileVal;
                    }
                }
            }
            // Little-endian count; bytes 44 and 1 give 44 + 256 = 300 records.
            overlayCount = is.read() + is.read() * 256;
            is.read(buf, 0, overlayCount * 3);
            for (int i = 0; i < overlayCount; ++i) {
                // Each record is x, y, value, written straight into the layer with no range check.
                overlayLayer[buf[i * 3 + 0]][buf[i * 3 + 1]] = buf[i * 3 + 2];
            }
            decorCount = is.read() + is.read() * 256;
            is.read(buf, 0, decorCount * 3);
            for (int i = 0; i < decorCount; ++i) {
                decorLayer[buf[i * 3 + 0]][buf[i * 3 + 1]] = buf[i * 3 + 2];
            }
            // Effects are read only here, so a map loaded through parseMapData keeps the effects
            // of the previous file-loaded map.
            effectCount = (byte) is.read();
            if (effectCount > 0) {
                effects = new SlotState[effectCount];
                is.read(buf, 0, effectCount * 3);
                int offset = 0;
                for (int i = 0; i < effectCount; ++i) {
                    // flagA picks the sprite named effect plus that number; flagB and flagC are
                    // the effect's tile X and Y in drawMap and render.
                    effects[i] = new SlotState(this);
                    effects[i].flagA = buf[offset++];
                    effects[i].flagB = buf[offset++];
                    effects[i].flagC = buf[offset++];
                }
            }
            is.close();
        } catch (Exception ex) {
            Tools.logDebug("Error!");
        }
        graphDirty = false;
        return true;
    }

    /**
     * 标记需要特殊标记的地图位置
     * 将地图信息点的位置在通行位图中标记为0x02
     */
    private void markTriggers() {
        // Needs both passFlags and mapInfos from the current load, which is why loadMap calls it
        // after loading the info and the layers.
        if (passFlags == null) {
            return;
        }
        for (int i = 0; i < mapInfoCount; ++i) {
            // Points whose cell lies outside the pass bitmap are skipped.
            if (mapInfos[i].kind < passFlags.length
                    && passFlags[mapInfos[i].kind] != null
                    && mapInfos[i].level < passFlags[mapInfos[i].kind].length) {
                final byte[] array = passFlags[mapInfos[i].kind];
                final int level = mapInfos[i].level;
                // OR keeps bit 0, so a passable cell becomes 3 and a blocked cell becomes 2;
                // findPath only treats passable ones as special.
                array[level] |= 2;
            }
        }
    }

    /**
     * 构建寻路节点图
     * 将地图的可通行位置构建为四邻接的节点图
     */
    private void buildNodeGraph() {
        // Cells are visited row by row; a node may already exist because an earlier cell created
        // it as a neighbour, and findNode keeps exactly one node per cell.
        int x;
        int y;
        pathNodes.removeAllElements();
        for (y = 0; y < mapHeight; ++y) {
            for (x = 0; x < mapWidth; ++x) {
                if (!isPassable(x, y)) {
                    continue;
                }
                QuadNode node = findNode(x, y);
                if (node == null) {
                    node = new QuadNode(this, x, y);
                    // flags = 1 marks an info-point cell, which findPath lets a route end on but
                    // not pass through.
                    if (isSpecialTile(x, y)) {
                        node.flags = 1;
                    }
                    pathNodes.addElement(node);
                }
                // Children are added left, right, up, down, and findPath explores them in this
                // order, so it settles ties between equally short routes.
                if (x > 0 && isPassable(x - 1, y)) {
                    QuadNode child = findNode(x - 1, y);
                    if (child == null) {
                        child = new QuadNode(this, x - 1, y);
                        if (isSpecialTile(x - 1, y)) {
                            child.flags = 1;
                        }
                        pathNodes.addElement(child);
                    }
                    node.addChild(child);
                }
                if (x < mapWidth - 1 && isPassable(x + 1, y)) {
                    QuadNode child = findNode(x + 1, y);
                    if (child == null) {
                        child = new QuadNode(this, x + 1, y);
                        if (isSpecialTile(x + 1, y)) {
                            child.flags = 1;
                        }
                        pathNodes.addElement(child);
                    }
                    node.addChild(child);
                }
                if (y > 0 && isPassable(x, y - 1)) {
                    QuadNode child = findNode(x, y - 1);
                    if (child == null) {
                        child = new QuadNode(this, x, y - 1);
                        if (isSpecialTile(x, y - 1)) {
                            child.flags = 1;
                        }
                        pathNodes.addElement(child);
                    }
                    node.addChild(child);
                }
                if (y < mapHeight - 1 && isPassable(x, y + 1)) {
                    QuadNode child = findNode(x, y + 1);
                    if (child == null) {
                        child = new QuadNode(this, x, y + 1);
                        if (isSpecialTile(x, y + 1)) {
                            child.flags = 1;
                        }
                        pathNodes.addElement(child);
                    }
                    node.addChild(child);
                }
            }
        }
    }

    /**
     * 在posY等于指定值的地图信息点中查找离指定瓦片最近的一个
     *
     * @param targetY 要匹配的posY值
     * @param cellX   瓦片X坐标
     * @param cellY   瓦片Y坐标
     * @return 最近的地图信息点，没有则为null
     */
    public FrameData findNearestMapInfo(int targetY, int cellX, int cellY) {
        // Points are ranked by squared tile distance, starting from 2000, so a point 45 tiles away
        // (2025) is never returned; the strict comparison keeps the earlier point on a tie.
        int bestIdx = -1;
        int bestDist = 2000;
        for (int i = 0; i < mapInfoCount; ++i) {
            if (mapInfos[i].posY == targetY) {
                int dist = (mapInfos[i].kind - cellX) * (mapInfos[i].kind - cellX)
                        + (mapInfos[i].level - cellY) * (mapInfos[i].level - cellY);
                if (bestDist > dist) {
                    bestIdx = i;
                    bestDist = dist;
                }
            }
        }
        if (bestIdx >= 0) {
            return mapInfos[bestIdx];
        }
        return null;
    }

    /**
     * Reloads the tile sheets if the tileset changed and forces render to repaint the whole cache.
     */
    public void refresh() {
        loadLayerImages();
        needsRedraw = true;
    }

    /**
     * 设置相机位置
     * 将屏幕中心对准指定瓦片坐标，处理边界裁剪
     *
     * @param cellX   目标瓦片X坐标
     * @param cellY   目标瓦片Y坐标
     * @param pixOffX X方向像素偏移
     * @param pixOffY Y方向像素偏移
     */
    public void setCameraPosition(int cellX, int cellY, int pixOffX, int pixOffY) {
        // Puts the given cell marginX tiles from the left and marginY tiles from the top; with
        // marginX 3, cell 10 gives cameraX 7.
        offsetX = pixOffX;
        offsetY = pixOffY;
        cameraX = cellX - marginX;
        cameraY = cellY - marginY;
        // Left clamp: a negative pixel position snaps to tile 0 with no offset.
        if (cameraX * 32 + offsetX < 0) {
            cameraX = 0;
            offsetX = 0;
        }
        // Right clamp, run after the left one; with mapWidth 20 and viewCols 8 the limit is 12, so
        // cell 18 gives 15 and is clamped to 12.
        if (cameraX * 32 + offsetX >= 32 * (mapWidth - viewCols)) {
            cameraX = mapWidth - viewCols;
            offsetX = 0;
        }
        // The vertical checks mirror the horizontal ones in the same order; when the map is
        // smaller than the view, the second check leaves the camera negative.
        if (cameraY * 32 + offsetY < 0) {
            cameraY = 0;
            offsetY = 0;
        }
        if (cameraY * 32 + offsetY >= 32 * (mapHeight - viewRows)) {
            cameraY = mapHeight - viewRows;
            offsetY = 0;
        }
    }

    /**
     * 绘制装饰层
     * 绘制可视范围内（按偏移方向多扩展一格）的装饰层瓦片
     *
     * @param g 画布图形上下文
     */
    public void drawDecorLayer(CanvasGraphics g) {
        // Covers viewTilesW by viewTilesH tiles from the camera and adds one extra row or column
        // on the side a non-zero pixel offset exposes, clamped to the map.
        int paintCamX = cameraX;
        int paintCamY = cameraY;
        int startX = cameraX;
        int endX = cameraX + viewTilesW;
        int endY = cameraY + viewTilesH;
        int startY = cameraY;
        if (offsetY > 0) {
            endY = cameraY + viewTilesH + 1;
            if (endY > mapHeight) {
                endY = mapHeight;
            }
        } else if (offsetY < 0) {
            startY -= 1;
            if (startY < 0) {
                startY = 0;
            }
        }
        if (offsetX > 0) {
            startX = cameraX;
            endX = cameraX + viewTilesW + 1;
            if (endX > mapWidth) {
                endX = mapWidth;
            }
        } else if (offsetX < 0) {
            startX -= 1;
            if (startX < 0) {
                startX = 0;
            }
        }
        for (int col = startX; col < endX; ++col) {
            for (int row = startY; row < endY; ++row) {
                // Skips cells outside the layer arrays and empty cells (-1).
                if (col >= 0 && col < decorLayer.length
                        && decorLayer[col] != null
                        && row < decorLayer[col].length
                        && decorLayer[col][row] != -1) {
                    // Low four bits pick the sheet column and the next four pick the row; value
                    // 0x23 draws the 32 by 32 region at (96, 64).
                    int tileCol = decorLayer[col][row] & 0xF;
                    int tileRow = (decorLayer[col][row] & 0xF0) >> 4;
                    Tools.drawImageRegion(g,
                            decorImage,
                            tileCol * 32,
                            tileRow * 32,
                            32,
                            32,
                            (col - paintCamX) * 32 - offsetX,
                            (row - paintCamY) * 32 - offsetY);
                }
            }
        }
    }

    /**
     * Outlines the visible tiles, shifted by the scroll offset like the layers.
     */
    public void drawGrid(CanvasGraphics g) {
        // Draws viewCols + 1 vertical and viewRows + 1 horizontal lines so both edges of every
        // partly visible tile are outlined.
        g.setColor(0x404040);
        for (int col = 0; col <= viewCols; ++col) {
            g.drawLine(col * 32 - offsetX, 0, col * 32 - offsetX, screenHeight);
        }
        for (int row = 0; row <= viewRows; ++row) {
            g.drawLine(0, row * 32 - offsetY, screenWidth, row * 32 - offsetY);
        }
    }

    /**
     * Returns at once for map ids 280 and 332; otherwise draws the two numbers and the map name in
     * a panel whose width is mapWidth times GameEngine.protocolVersion.
     */
    public void drawMapName(CanvasGraphics g, int numW, int numH) {
        if (currentMapId == 280 || currentMapId == 332) {
            return;
        }
        int centerX = (numW < 10)
                ? MainCanvas.screenWidth - 50 + 7
                : MainCanvas.screenWidth - 50;
        g.setColor(0);
        // Left edge of the panel, using the same per-tile scale as drawPassableGrid, plus 3
        // pixels.
        int right = MainCanvas.screenWidth - mapWidth * GameEngine.protocolVersion + 3;
        int x = right;
        int y = 67;
        GameEngine.drawTinyNumber(g, 0, x, y, numW);
        // Moves past the first number, 7 pixels for one digit and 14 for two.
        int digitBaseX = right + ((numW >= 10) ? 14 : 7);
        // Draws a 3 by 10 pixel region between the two numbers.
        g.drawImageRegion(GameEngine.canvas, 67, 49, 3, 10, 0, digitBaseX, 67, 20);
        GameEngine.drawTinyNumber(g, 0, digitBaseX + 7, y, numH);
        String mapTitle = mapName;
        right = MainCanvas.screenWidth - mapWidth * GameEngine.protocolVersion + 3;
        x = right;
        y = 80;
        g.setColor(16776960);
        String displayName = mapTitle;
        // A name that would pass GameConstants.activeCount - 3 scrolls inside the panel width less
        // 6 pixels; a shorter one is drawn once.
        if (Tools.getStringWidth(mapTitle) + x > GameConstants.activeCount - 3) {
            Tools.scrollText(g, displayName, x, y, mapWidth * GameEngine.protocolVersion - 6, 1, 16776960);
        } else {
            g.drawString(displayName, x, y, 20);
        }
    }

    /**
     * 检查地图文件ID是否在指定范围内
     *
     * @param minId 最小ID
     * @param maxId 最大ID
     * @return 当前地图文件ID是否在范围内
     */
    public boolean isMapIdInRange(int minId, int maxId) {
        // Both bounds are inclusive.
        return mapFileId >= minId && mapFileId <= maxId;
    }

    /**
     * 广度优先寻路
     * 基于节点图计算从起点到终点的路径，标记点只能作为终点
     *
     * @param sx        起点X瓦片坐标
     * @param sy        起点Y瓦片坐标
     * @param ex        终点X瓦片坐标
     * @param ey        终点Y瓦片坐标
     * @param createEnd true时结果存入绘制路径，否则存入移动路径队列
     * @return 是否找到路径
     */
    public boolean findPath(int sx, int sy, int ex, int ey, boolean createEnd) {
        // Both lists are local, so each call starts a fresh search; only the nodes' parent links
        // carry over between calls.
        Vector closedList = new Vector();
        Vector openList = new Vector();
        // A start equal to the end gives false and leaves both path lists unchanged.
        if (sx == ex && sy == ey) {
            return false;
        }
        // The graph is built at most once per load; later searches on the same map reuse
        // pathNodes.
        if (graphDirty == false) {
            buildNodeGraph();
            graphDirty = true;
        }
        // A blocked or out-of-map start or end has no node, so the search returns false.
        QuadNode startNode = findNode(sx, sy);
        if (startNode == null) {
            return false;
        }
        QuadNode endNode = findNode(ex, ey);
        if (endNode == null) {
            return false;
        }
        openList.addElement(startNode);
        // A null parent marks the start, which setPath and setDrawPath rely on to stop.
        startNode.parent = null;
        // Breadth-first with unit steps, so the first time the end is dequeued its parent chain is
        // a shortest route; in a straight corridor from (2,2) to (4,2) the result is [(3,2),
        // (4,2)].
        while (!openList.isEmpty()) {
            QuadNode right = (QuadNode) openList.elementAt(0);
            openList.removeElementAt(0);
            if (right == endNode) {
                if (createEnd) {
                    Tools.logDebug(">>const path");
                    setDrawPath(endNode);
                } else {
                    setPath(endNode);
                }
                return true;
            }
            closedList.addElement(right);
            for (int i = 0; i < right.childCount; ++i) {
                QuadNode neighbor = right.children[i];
                // Info-point cells are skipped unless they are the destination, so routes never
                // pass through them.
                if (neighbor.flags == 1 && neighbor != endNode) {
                    continue;
                }
                // A node gets its parent only when first queued, which keeps the earliest,
                // shortest link; both contains calls are linear scans.
                if (closedList.contains(neighbor) || openList.contains(neighbor)) {
                    continue;
                }
                neighbor.parent = right;
                openList.addElement(neighbor);
            }
        }
        return false;
    }

    /**
     * Always resets the pixel offsets, load state and redraw flag, but loads only when the id
     * changes, so the same id keeps the current layers and images.
     */
    public boolean loadMap(int mapId, byte[] mapData) {
        loadState = 0;
        offsetY = 0;
        offsetX = 0;
        needsRedraw = true;
        if (currentMapId != mapId) {
            currentMapId = (short) mapId;
            // Runs first because it sets mapFileId, which loadMapFile uses to open the file, and
            // mapInfos, which markTriggers reads.
            loadMapInfo(mapId);
            if (mapData == null) {
                loadMapFile();
            } else {
                // parseMapData leaves tilesetId as it was, so the next loadLayerImages keeps the
                // previous sheets.
                parseMapData(mapData);
            }
            markTriggers();
            // Runs last so a tileset read by loadMapFile is in place before the images load.
            loadLayerImages();
            Tools.logDebug("map load ---- 0");
        }
        // Returns true in every case, whether or not the layers parsed.
        return true;
    }

    /**
     * 绘制地图信息点和目的地标记
     */
    public void drawMarkers(CanvasGraphics g) {
        // Markers are drawn at the tile centre, 16 pixels in; cell (10,5) with the camera at (7,3)
        // and no offset lands at (112, 80).
        for (int i = 0; i < mapInfoCount; ++i) {
            if (isVisible(mapInfos[i].kind, mapInfos[i].level)) {
                int screenX = (mapInfos[i].kind - cameraX) * 32 - offsetX + 16;
                int screenY = (mapInfos[i].level - cameraY) * 32 - offsetY + 16;
                transitionSprite.drawSequence(g, 0, animFrame, screenX, screenY, 0);
            }
        }
        if (heroPoint != null) {
            int x = (heroPoint.kind - cameraX) * 32 - offsetX + 16;
            int y = (heroPoint.level - cameraY) * 32 - offsetY + 16;
            transitionSprite.drawSequence(g, 0, animFrame, x, y, 0);
        }
        // Advances once per call, so the marker animation speed follows how often this is drawn.
        animFrame++;
        if (animFrame == 8) {
            animFrame = 0;
        }
    }

    /**
     * 绘制可行走区域网格
     * 颜色：可走=灰色 (91, 87, 85)，地图信息点=青色 (0x00ffff)
     */
    public void drawPassableGrid(CanvasGraphics g, int ofsX, int ofsY) {
        // Minimap with GameEngine.protocolVersion pixels per tile; bit 0 alone decides the fill,
        // so passable info-point cells are filled too.
        g.setColorRgb(91, 87, 85);
        for (int i = 0; i < mapWidth; ++i) {
            for (int j = 0; j < mapHeight; ++j) {
                if ((passFlags[i][j] & 1) == 1) {
                    g.fillRect(i * GameEngine.protocolVersion + ofsX,
                            j * GameEngine.protocolVersion + ofsY,
                            GameEngine.protocolVersion,
                            GameEngine.protocolVersion);
                }
            }
        }
        // Info points are filled after the walkable cells, so their colour covers the grey.
        g.setColor(65535);
        for (int i = 0; i < mapInfoCount; ++i) {
            g.fillRect(mapInfos[i].kind * GameEngine.protocolVersion + ofsX,
                    mapInfos[i].level * GameEngine.protocolVersion + ofsY, GameEngine.protocolVersion, GameEngine.protocolVersion);
        }
    }

    /**
     * 添加实体到实体列表
     *
     * @param reader 数据包读取器
     */
    public void readEntity(PacketReader reader) {
        // Appends one record in the same layout as readEntities.
        if (entities == null) {
            entities = new PicItem[96];
        }
        // At 96 entries the record is not read and nothing changes.
        if (PicItem.instanceCount == 96) {
            return;
        }
        entities[PicItem.instanceCount] = new PicItem();
        entities[PicItem.instanceCount].kind = reader.readByte();
        entities[PicItem.instanceCount].id = reader.readInt();
        entities[PicItem.instanceCount].flags = reader.readByte();
        entities[PicItem.instanceCount].tileX = reader.readByte();
        entities[PicItem.instanceCount].tileY = reader.readByte();
        ++PicItem.instanceCount;
    }

    /**
     * 基础层是否已加载
     */
    public boolean isLoaded() {
        return baseLayer != null;
    }

    /**
     * 检查指定瓦片位置是否可行走
     *
     * @param cellX 瓦片X坐标
     * @param cellY 瓦片Y坐标
     * @return 是否可行走
     */
    public boolean isWalkable(int cellX, int cellY) {
        // Bounds-checked form of isPassable; info-point cells count as walkable when bit 0 is set.
        return cellX >= 0 && cellY >= 0
                && cellX < mapWidth
                && cellY < mapHeight
                && (passFlags[cellX][cellY] & 1) != 0;
    }

    /**
     * 获取相机瓦片X坐标
     *
     * @return 相机瓦片X坐标
     */
    public int getCameraX() {
        return cameraX;
    }

    /**
     * 绘制路径箭头指引
     */
    public void drawPathArrows(CanvasGraphics g) {
        // Draws an arrow on every second node, indices 2, 4 and so on; stepCount = (size - 1) / 2,
        // so five nodes give arrows on nodes 2 and 4 and four nodes give one arrow on node 2.
        if (drawPath == null || drawPath.size() <= 0) {
            return;
        }
        int[] curPos = new int[2];
        int[] nextPos = new int[2];
        int stepCount = (drawPath.size() - 1) / 2;
        QuadNode startNode = (QuadNode) drawPath.elementAt(0);
        curPos[0] = startNode.cellX;
        curPos[1] = startNode.cellY;
        for (int i = 0; i < stepCount; ++i) {
            QuadNode nextNode = (QuadNode) drawPath.elementAt((i + 1) * 2);
            nextPos[0] = nextNode.cellX;
            nextPos[1] = nextNode.cellY;
            int dir = 0;
            // Direction comes from the previous sampled node, with horizontal change checked
            // before vertical; the four dir values are passed to Tools.drawImage unchanged.
            if (nextPos[0] - curPos[0] > 0) {
                dir = 4;
            } else if (nextPos[0] - curPos[0] < 0) {
                dir = 7;
            } else if (nextPos[1] - curPos[1] > 0) {
                dir = 0;
            } else if (nextPos[1] - curPos[1] < 0) {
                dir = 1;
            }
        // Scans every cell and draws only at the one matching nextPos, so each step draws at most
        // one arrow.
        for (int col = 0; col < mapWidth && col < baseLayer.length; ++col) {
            if (col < 0) {
                continue;
            }
            for (int row = 0; row < mapHeight; ++row) {
                    if (row < baseLayer[col].length && row >= 0 && col == nextPos[0] && row == nextPos[1]) {
                        // Placed relative to the camera of the last painted frame; arrows of dir 1
                        // are raised 3 pixels.
                        Tools.drawImage(g,
                                (col - drawCellX) * 32 - offsetX,
                                (row - drawCellY) * 32 - offsetY - ((dir == 1) ? 3 : 0),
                                arrowImage,
                                0, 0,
                                arrowImage.getWidth(),
                                arrowImage.getHeight(),
                                dir);
                    }
                }
            }
            // The next direction is measured from this node, two path entries further on.
            curPos[0] = nextNode.cellX;
            curPos[1] = nextNode.cellY;
        }
    }

    /**
     * Record layout: int id, byte flags, byte tileX, byte tileY; every entry matching the id and
     * tile takes the new flags.
     */
    public void updateEntity(PacketReader reader) {
        if (entities == null) {
            return;
        }
        if (PicItem.instanceCount == 0) {
            return;
        }
        int np = reader.readInt();
        byte flag = reader.readByte();
        byte x = reader.readByte();
        byte y = reader.readByte();
        for (int i = 0; i < PicItem.instanceCount; ++i) {
            if (np == entities[i].id
                    && x == entities[i].tileX
                    && y == entities[i].tileY) {
                // When bit 0 turns from clear to set, the image is dropped so drawEntities calls
                // loadImage again on its next draw.
                if ((entities[i].flags & 1) == 0
                        && (flag & 1) != 0) {
                    entities[i].image = null;
                }
                entities[i].flags = flag;
            }
        }
    }

    /**
     * 检查指定瓦片位置是否在可视区域内
     *
     * @param cellX 瓦片X坐标
     * @param cellY 瓦片Y坐标
     * @return 是否在可视区域内
     */
    public boolean isVisible(int cellX, int cellY) {
        // Uses viewCols and viewRows, which round up, so a partly shown edge tile counts as
        // visible.
        return cellX >= cameraX
                && cellX < cameraX + viewCols
                && cellY >= cameraY
                && cellY < cameraY + viewRows;
    }

    /**
     * 获取相机像素X坐标
     *
     * @return 相机像素X坐标
     */
    public int getPixelX() {
        return cameraX * 32 + offsetX;
    }

    /**
     * 绘制地图实体
     *
     * @param g 画布图形上下文
     */
    public void drawEntities(CanvasGraphics g) {
        // Entities are anchored with the image centred horizontally on the tile and its bottom on
        // the tile's bottom edge; a 40 by 48 image on tile (9,4) with the camera at (7,3) goes to
        // (64 - 20 + 16, 32 - 48 + 32) = (60, 16).
        for (int i = 0; i < PicItem.instanceCount; ++i) {
            if (isVisible(entities[i].tileX, entities[i].tileY)) {
                int ofsX
                        = (entities[i].tileX - cameraX) * 32
                        - offsetX;
                int ofsY
                        = (entities[i].tileY - cameraY) * 32
                        - offsetY;
                // loadImage is tried only when image is null; a null result skips the entity for
                // this frame.
                if (entities[i].image != null
                        || entities[i].loadImage() != null) {
                    g.drawImage(
                            entities[i].image,
                            ofsX - entities[i].image.getWidth()
                            / 2
                            + 16,
                            ofsY - entities[i].image.getHeight()
                            + 32,
                            20);
                }
            }
        }
    }

    /**
     * Record layout: int id, byte tileX, byte tileY; only the first match is removed.
     */
    public void removeEntity(PacketReader reader) {
        if (entities == null) {
            return;
        }
        if (PicItem.instanceCount == 0) {
            return;
        }
        int np = reader.readInt();
        byte x = reader.readByte();
        byte y = reader.readByte();
        boolean removed = false;
        for (int i = 0; i < PicItem.instanceCount; ++i) {
            if (!removed) {
                if (np == entities[i].id
                        && x == entities[i].tileX
                        && y == entities[i].tileY) {
                    removed = true;
                    entities[i] = null;
                }
            } else {
                // Later entries move down one slot to keep the array dense; with four entries and
                // a match at index 1, entries 2 and 3 move to 1 and 2, slot 3 is cleared and the
                // count becomes 3.
                entities[i - 1] = entities[i];
            }
        }
        if (removed) {
            entities[PicItem.instanceCount - 1] = null;
            --PicItem.instanceCount;
        }
    }

    /**
     * 检查指定瓦片位置是否有地图信息点
     *
     * @param anchorX 瓦片X坐标
     * @param anchorY 瓦片Y坐标
     * @return 是否有地图信息点
     */
    public boolean hasMapInfoAt(int anchorX, int anchorY) {
        // Exact cell match, comparing kind to X and level to Y.
        for (int i = 0; i < mapInfoCount; ++i) {
            if (mapInfos[i].kind == anchorX && mapInfos[i].level == anchorY) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取相机瓦片Y坐标
     *
     * @return 相机瓦片Y坐标
     */
    public int getCameraY() {
        return cameraY;
    }

    /**
     * 直接绘制地图
     * 依次绘制基础层、覆盖层和可视范围内的动画效果，处理相机偏移
     *
     * @param g 画布图形上下文
     */
    public void drawMap(CanvasGraphics g) {
        // Paints every cell of the map straight to g on each call with no cache, positioned by the
        // camera's pixel location.
        int pixelX = cameraX * 32 + offsetX;
        int pixelY = cameraY * 32 + offsetY;
        int startPX = 0;
        for (int col = 0; col < mapWidth; ++col) {
            int startPY = 0;
            for (int row = 0; row < mapHeight; ++row) {
                int drawX = startPX - pixelX;
                int drawY = startPY - pixelY;
                if (baseLayer[col][row] != -1) {
                    int colTile = baseLayer[col][row] & 0xF;
                    int rowTile = (baseLayer[col][row] & 0xF0) >> 4;
                    Tools.drawImageRegion(g,
                            baseImage,
                            colTile * 32,
                            rowTile * 32,
                            32,
                            32,
                            drawX,
                            drawY);
                }
                if (overlayLayer[col][row] != 0) {
                    int tileVal = overlayLayer[col][row];
                    // A negative overlay byte is shifted into 128 to 255; byte -95 becomes 161
                    // (0xA1), which selects column 1, row 10 of the overlay sheet.
                    if (tileVal < 0) {
                        tileVal += 256;
                    }
                    int colTile = tileVal & 0xF;
                    int rowTile = (tileVal & 0xF0) >> 4;
                    Tools.drawImageRegion(g,
                            overlayImage,
                            colTile * 32,
                            rowTile * 32,
                            32,
                            32,
                            drawX,
                            drawY);
                }
                startPY += 32;
            }
            startPX += 32;
        }
        // Records the camera for drawPathArrows, the same as render does.
        drawCellX = cameraX;
        drawCellY = cameraY;
        int col;
        for (col = 0; col < effectCount; ++col) {
            // Effects are culled by their cell and their sprite is loaded on first use, so loading
            // waits until the effect comes into view.
            if (!isVisible(effects[col].flagB, effects[col].flagC)) {
                continue;
            }
            if (effects[col].sprite == null) {
                effects[col].sprite = SpriteCache.getInstance().loadPicture("effect" + effects[col].flagA, "effect" + effects[col].flagA);
            }
            // The +1 places the effect one tile right and down of its cell, at the cell's
            // bottom-right corner.
            int drawX = (effects[col].flagB - cameraX + 1) * 32 - offsetX;
            int drawY = (effects[col].flagC - cameraY + 1) * 32 - offsetY;
            if (effects[col].sprite != null) {
                effects[col].sprite.draw(g, drawX, drawY, 0);
            }
        }
    }

    /**
     * 获取相机像素Y坐标
     *
     * @return 相机像素Y坐标
     */
    public int getPixelY() {
        return cameraY * 32 + offsetY;
    }

    /**
     * 渲染地图
     * 使用缓存图像优化渲染性能，仅在脏标记时重绘缓存
     *
     * @param g 画布图形上下文
     */
    public void render(CanvasGraphics g) {
        // Map 280 is drawn tile by tile every frame through drawMap and never uses the cache.
        if (currentMapId == 280) {
            drawMap(g);
            return;
        }
        // The cache grows to fit the whole map at 32 pixels per tile and to at least the screen
        // size; a new cache forces a full repaint.
        if (mapCache == null || mapCache.getWidth() < mapWidth * 32 || mapCache.getHeight() < mapHeight * 32) {
            mapCache = Picture.createEmpty(
                    (mapWidth * 32 < MainCanvas.screenWidth) ? MainCanvas.screenWidth : mapWidth * 32,
                    (mapHeight * 32 < MainCanvas.screenHeight) ? MainCanvas.screenHeight : mapHeight * 32);
            needsRedraw = true;
        }
        // Clears both the screen and the cache to black, then paints every base and overlay tile
        // at its map position once; later frames only copy from the cache.
        if (needsRedraw) {
            CanvasGraphics cacheG = mapCache.getCanvas();
            g.setColor(0);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            cacheG.setColor(0);
            cacheG.fillRect(0, 0, mapCache.getWidth(), mapCache.getHeight());
            needsRedraw = false;
            int startPX = 0;
            for (int col = 0; col < mapWidth; ++col) {
                int startPY = 0;
                for (int row = 0; row < mapHeight; ++row) {
                    if (baseLayer[col][row] != -1) {
                        int colTile = baseLayer[col][row] & 0xF;
                        int rowTile = (baseLayer[col][row] & 0xF0) >> 4;
                        Tools.drawImageRegion(cacheG,
                                baseImage,
                                colTile * 32,
                                rowTile * 32,
                                32,
                                32,
                                startPX,
                                startPY);
                    }
                    // Same tile decoding as drawMap, so both paths show the same overlay.
                    if (overlayLayer[col][row] != 0) {
                        int tileVal = overlayLayer[col][row];
                        if (tileVal < 0) {
                            tileVal += 256;
                        }
                        int colTile = tileVal & 0xF;
                        int rowTile = (tileVal & 0xF0) >> 4;
                        Tools.drawImageRegion(cacheG,
                                overlayImage,
                                colTile * 32,
                                rowTile * 32,
                                32,
                                32,
                                startPX,
                                startPY);
                    }
                    startPY += 32;
                }
                startPX += 32;
            }
        }
        drawCellX = cameraX;
        drawCellY = cameraY;
        int pixelX = cameraX * 32 + offsetX;
        int pixelY = cameraY * 32 + offsetY;
        // A negative camera pixel position happens when the map is smaller than the view; a strip
        // -pixelX wide from the cache's right edge is drawn first at the screen origin.
        if (pixelX < 0) {
            Tools.drawImageRegion(g,
                    mapCache,
                    mapCache.getWidth() + pixelX,
                    0,
                    -pixelX, screenHeight,
                    screenOffsetX,
                    screenOffsetY);
        }
        if (pixelY < 0) {
            Tools.drawImageRegion(g,
                    mapCache, 0,
                    mapCache.getHeight() + pixelY,
                    screenWidth, -pixelY,
                    screenOffsetX,
                    screenOffsetY);
        }
        // Copies one screen of the cache starting at the camera pixel position, so scrolling costs
        // one copy per frame.
        Tools.drawImageRegion(g,
        mapCache,
        pixelX,
        pixelY,
                screenWidth, screenHeight,
                screenOffsetX,
                screenOffsetY);
        int col;
        // Effects are drawn on top each frame and not stored in the cache, so they can animate.
        for (col = 0; col < effectCount; ++col) {
            if (!isVisible(effects[col].flagB, effects[col].flagC)) {
                continue;
            }
            if (effects[col].sprite == null) {
                effects[col].sprite = SpriteCache.getInstance().loadPicture("effect" + effects[col].flagA,
                        "effect" + effects[col].flagA);
            }
            int drawX = (effects[col].flagB - cameraX + 1) * 32 - offsetX;
            int drawY = (effects[col].flagC - cameraY + 1) * 32 - offsetY;
            if (effects[col].sprite != null) {
                effects[col].sprite.draw(g, drawX, drawY, 0);
            }
        }
    }

    /**
     * 获取水平偏移像素
     *
     * @return 水平偏移像素
     */
    public int getOffsetX() {
        return offsetX;
    }

    /**
     * 获取垂直偏移像素
     *
     * @return 垂直偏移像素
     */
    public int getOffsetY() {
        return offsetY;
    }

    /**
     * 获取地图宽度（瓦片数）
     *
     * @return 地图宽度
     */
    public int getMapWidth() {
        return mapWidth;
    }

    /**
     * 获取地图高度（瓦片数）
     *
     * @return 地图高度
     */
    public int getMapHeight() {
        return mapHeight;
    }

    /**
     * 获取路径队列首节点的X坐标
     *
     * @return 首节点X瓦片坐标
     */
    public int getPathStartX() {
        // Assumes pathQueue is not empty; check isPathEmpty before calling.
        QuadNode node = (QuadNode) pathQueue.elementAt(0);
        return node.cellX;
    }

    /**
     * 获取路径队列首节点的Y坐标
     *
     * @return 首节点Y瓦片坐标
     */
    public int getPathStartY() {
        QuadNode node = (QuadNode) pathQueue.elementAt(0);
        return node.cellY;
    }

    public boolean hasPath() {
        // ^ binds tighter than |, so this is (queue not empty) or (pendingSteps non-zero).
        return pathQueue.isEmpty() ^ true | (pendingSteps != 0);
    }

    public boolean isPathEmpty() {
        return pathQueue.isEmpty();
    }

    public boolean advancePath() {
        // Drops the step just taken, which assumes the queue is not empty; returns whether another
        // step remains.
        pathQueue.removeElementAt(0);
        return !pathQueue.isEmpty();
    }

}
