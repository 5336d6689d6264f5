/*
 * Describes one image element of a layout, read from a data stream. read fills its position and
 * mode, init supplies the sprite loader, and draw fetches the named sprite each time it paints,
 * either whole or through a clip window.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ImageElement implements Element {

	/** 精灵加载器，用于加载图片资源。 */
	public SpriteLoader image;

	/** 裁剪显示时的X轴偏移量。 */
	int offsetX;

	/** 裁剪显示时的Y轴偏移量。 */
	int offsetY;

	/** 裁剪区域的宽度。 */
	int width;

	/** 裁剪区域的高度。 */
	int height;

	/** 图像绘制的目标X坐标。 */
	int x;

	/** 图像绘制的目标Y坐标。 */
	int y;

	/** 图像资源名称。 */
	String imageName;

	/** 是否直接绘制整张图像，false时按裁剪区域绘制。 */
	boolean absolute;

	/**
	 * 绘制图像，根据absolute标志选择直接绘制或裁剪区域绘制。
	 * @param g 画布图形上下文
	 */
	@Override
	public void draw(CanvasGraphics g) {
		if (absolute) {
			g.drawImage(image.loadSprite(imageName), x, y, 20);
		} else {
			g.setClipRect(x, y, width, height);
			// Shifting by the offsets puts source pixel (offsetX, offsetY) at (x, y): with offsetX
			// 30 and width 20, image columns 30 to 49 show.
			g.drawImage(image.loadSprite(imageName), x - offsetX, y - offsetY, 20);
		}
	}

	/**
	 * 绑定外部传入的精灵加载器。
	 * @param sprites 精灵加载器实例
	 */
	@Override
	public void init(SpriteLoader sprites) {
		this.image = sprites;
	}

	/**
	 * 从数据输入流读取图像元素配置数据，解析图片名称、坐标、尺寸等属性。
	 * @param stream 包含序列化图像数据的数据输入流
	 * @throws IOException 读取数据失败时抛出
	 */
	@Override
	public void read(DataInputStream stream) throws IOException {
		this.imageName = stream.readUTF();
		// Stored coordinates already include the canvas offsets, so draw uses them unchanged.
		x = stream.readShort() + MainCanvas.offsetX;
		y = stream.readShort() + MainCanvas.offsetY;
		absolute = stream.readBoolean();
		// Only clipped records carry the four extra shorts; absolute records end after the flag.
		if (!this.absolute) {
			offsetX = stream.readShort();
			offsetY = stream.readShort();
			width = stream.readShort();
			height = stream.readShort();
		}
	}
}
