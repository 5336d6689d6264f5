package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Solid filled rectangle read from a layout stream.
 */
public class RectElement implements Element {

	/** 矩形绘制的起始X坐标。 */
	int x;

	/** 矩形绘制的起始Y坐标。 */
	int y;

	/** 矩形的宽度。 */
	int width;

	/** 矩形的高度。 */
	int height;

	/** 矩形的填充颜色值。 */
	int color;

	/**
	 * 根据配置的颜色和区域绘制填充矩形。
	 * @param g 画布图形上下文
	 */
	@Override
	public void draw(CanvasGraphics g) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	/**
	 * 初始化矩形元素，空实现。
	 * @param sprites 精灵加载器实例
	 */
	@Override
	public void init(SpriteLoader sprites) {
	}

	/**
	 * 从数据输入流读取矩形元素配置数据，解析坐标尺寸和颜色。
	 * @param stream 包含序列化矩形数据的数据输入流
	 * @throws IOException 读取数据失败时抛出
	 */
	@Override
	public void read(DataInputStream stream) throws IOException {
		// Field order must match the stream: four shorts for x, y, width and height, then an int
		// color. Unlike ImageElement, no canvas offset is added.
		x = stream.readShort();
		y = stream.readShort();
		width = stream.readShort();
		height = stream.readShort();
		color = stream.readInt();
	}
}
