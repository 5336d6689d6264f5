/*
 * Runnable that builds a FormItem against its form's display and scroll view, then appends the
 * item's view to the form's content at full width (-1) and wrapped height (-2).
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;

class AddViewTask implements Runnable {
    final Form holder;
    private final FormItem builder;

    AddViewTask(Form form, FormItem event) {
        this.holder = form;
        this.builder = event;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.builder.build(this.holder.display, this.holder.scrollView);
        View builderView = this.builder.getView();
        builderView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        this.holder.content.addView(builderView);
    }
}
