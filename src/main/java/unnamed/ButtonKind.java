/*
 * Five shared constant instances that are compared by identity. The protected constructor limits
 * new instances to this package and subclasses.
 */
package unnamed;

public class ButtonKind {

	public final static ButtonKind KIND_PRIMARY= new ButtonKind();
	public final static ButtonKind KIND_SECONDARY = new ButtonKind();
	public final static ButtonKind KIND_TERTIARY = new ButtonKind();
	public final static ButtonKind KIND_QUATERNARY= new ButtonKind();
	public final static ButtonKind KIND_QUINARY = new ButtonKind();

	protected ButtonKind() {
	}
}
