/*
 * Form is a screen that lays out a title and a list of FormItem views inside a scrolling
 * container. Items can be appended before or after the views exist. initDisplay builds every
 * item's view and picks the TextField that focusFirst will focus later. _dispose releases the
 * items and clears the view references. Item events are passed to the listener while holding
 * DisplayManager.LOCK_HIDDEN.
 */
package unnamed;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Form 表单，文本和输入框
 */
public class Form extends BaseScreen {
    /**
     * Set only in initDisplay and cleared in _dispose.
     */
    Display display;
    ScrollView scrollView;
    /**
     * Holds the title and item views, and sits inside container. A non-null value shows that
     * initDisplay has run, which append relies on.
     */
    LinearLayout content;
    private LinearLayout container;
    
    /**
     * Receives item events in _handleMessage. When it is null, those events are dropped.
     */
    private EventListener itemList;
    
    // 用于记录默认的获得焦点的item
    private byte focusIndex = 0;
    /**
     * Left null when no TextField has the position given by focusIndex.
     */
    TextView focusView;

    /**
     * 要显示的list
     */
    private List items = new ArrayList();
    /**
     * title
     */
    private String title;

    public Form(String title) {
        super();
        this.title = title;
        this.state = 1;

    }

    /**
     * 初始化自己内部的显示资源
     */
    @Override
    public void initDisplay(final Display d) {
        // The inflated ScrollView is the root, container is found inside it, and content is added
        // to container. Later appends post to content, so it has to exist before items are added
        // to the screen.
        ScrollView v = (ScrollView) (Display.getHost().inflateView(
                Display.getHost().findResourceId("layout.midpform")));
        container = ((LinearLayout) v.findViewById(Display.getHost()
                .findResourceId("id.midpform_linearlayout")));
        content = new LinearLayout(Display.getContext());
        content.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        content.setOrientation(LinearLayout.VERTICAL);
        container.addView(content);
        v.setBackgroundColor(Color.WHITE);
        this.scrollView = v;
        // The title row is added only for a non-empty title, and it is added first, so it sits
        // above every item.
        if (title != null && !title.equals("")) {
            TextView tt = new TextView(Display.getContext());
            tt.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            tt.setBackgroundColor(Color.WHITE);
            tt.setTextColor(Color.BLUE);
            tt.setText(title);
            content.addView(tt);
        }

        display = d;
        
        // 获得焦点的控件
        focusView = null;

        // 显示所有的items
        int foucedItemInner = 0;
        for (int i = 0; i < items.size(); i++) {
            FormItem item = (FormItem) items.get(i);
            item.build(d, scrollView);
            View view = item.getView();
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            content.addView(view);
            
            Tools.logDebug("Form initDisplay!!");
            
            if(item instanceof TextField){
            	if(foucedItemInner == this.focusIndex){
            		focusView = ((TextField)item).getTextView();
            		Tools.logDebug("Form initDisplay, is TextField get = " + foucedItemInner + ", foucsedTv = " + item.getLabel());
            	}
            	foucedItemInner++;
            }
        }
        
        
    }

    /**
     * 消息分发
     *
     * @param event
     */
    @Override
    protected void _handleMessage(FormItem event) {
        // A null event or an unset listener makes this a no-op.
        if (itemList != null && event != null) {
            synchronized (DisplayManager.LOCK_HIDDEN) {
                itemList.onEvent(event);
            }
        }
    }

    public int append(FormItem item) {
        // Once the views are built, the item's view is added through a task posted to the host.
        // Before that point, initDisplay adds the item when it runs. Either way the returned value
        // is the item's position in items.
        if (content != null) {
            // 已经初始化，通过线程加入
        	Log.d("test ", "----form append a item !!!!");
            Display.getHost().post(new AddViewTask(this, item));
        }

        items.add(item);
        item.attach(this);
        return items.size() - 1;
    }

    public void onShow() {
    }

    public void setFocusIndex(int index) {
        // The cast keeps only the low byte, so 200 becomes -56. Passing -1 makes focusFirst do
        // nothing.
        focusIndex = (byte) index;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected void _dispose() {
        // Only the views are dropped, and items keeps its entries. A later initDisplay would build
        // them again.
        for (int i = 0; i < items.size(); i++) {
            ((FormItem) items.get(i)).release();
        }
        container = null;
        content = null;
        display = null;
        scrollView = null;
    }

    @Override
    public View getScrollView() {
        return scrollView;
    }

    @Override
    public ViewGroup getContainer() {
        return container;
    }
    
    /**
     * focusView exists only after initDisplay, so calling this earlier does nothing.
     */
    @Override
    public void focusFirst(){
    	//防止空指针异常
    	if (focusIndex != -1) {
			if (focusView != null) {
				focusView.requestFocus();
			}
		}
       
    }
}
