/*
 * A page with no view of its own that only prepares an alert dialog. onAttach turns the stored
 * title, message and icon into a builder, skipping any that are null. Callers fetch the builder
 * with getDialogBuilder, which returns null before onAttach runs or after clear.
 */
package unnamed;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

public class ConfirmDialogPage extends BaseScreen {
	private String title;
	private String message;
	private Picture icon;
	private AlertDialog.Builder dialogBuilder;
	private ButtonKind kind;
	private long timeoutMillis = 3000;

	public ConfirmDialogPage(String title, String message, Picture picture,
			ButtonKind buttonKind) {
		this.kind = buttonKind;
		this.title = title;
		this.message = message;
		this.icon = picture;
	}

	// Builds the dialog with a single OK button
	@Override
	public void onAttach(Display display) {
		AlertDialog.Builder buttonBuilder = new AlertDialog.Builder(Display.getActivity());
		if (title != null) {
			buttonBuilder.setTitle(title);
		}
		if (message != null) {
			buttonBuilder.setMessage(message);
		}
		if (icon != null) {
			buttonBuilder.setIcon(new BitmapDrawable(icon.getBitmap()));
		}
		// The button has a null listener, so pressing it only dismisses the dialog and runs no
		// code here.
		buttonBuilder.setPositiveButton("确定", null);
		dialogBuilder = buttonBuilder;
	}

	public AlertDialog.Builder getDialogBuilder() {
		return dialogBuilder;
	}

	@Override
	public void release() {
	}

	@Override
	public void clear() {
		// Dropping the builder means getDialogBuilder returns null until onAttach is called again.
		dialogBuilder = null;
	}

	@Override
	public View getView() {
		return null;
	}

	@Override
	public ViewGroup getParentView() {
		return null;
	}
}
