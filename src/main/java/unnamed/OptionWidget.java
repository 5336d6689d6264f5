/*
 * Wraps a labelled choice form item as an Android view: a spinner in mode 4, a column of check
 * boxes in mode 2, or a radio group in mode 1. Items are collected with addItem before build,
 * which creates the views from them, restores any stored selections and hooks up the change
 * callbacks that forward to the FormItem listener. getSelection reads the current choice back, and
 * release drops the widget references.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class OptionWidget extends FormItem implements AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Read only by build, and only in modes 1 and 2.
     */
    public Vector selections;

    private LinearLayout root;

    private Spinner spinner=null;

    private CheckBox [] checkBoxes=null;

    private RadioGroup radioGroup=null;

    /**
     * Each item is a map with a text entry and an optional image entry, keyed to match the spinner
     * adapter's from columns.
     */
    private ArrayList items =new ArrayList();

    private int mode;

    private Display context;

    public OptionWidget(String title,int mode) {
           this.setLabel(title);
           this.mode=mode;
    }

    /**
     * Returns the new item count, which is the 1-based position of the item just added.
     */
    public int addItem(String title, Picture img) {
          HashMap item = new HashMap(2);
          if(img!=null)
             item.put("image", img);
           item.put("text", title);
          items.add(item);
       return items.size();
    }

    @Override
    public void build(Display context,ViewGroup container) {
        this.context=context;
        ViewHost view = Display.getHost();
        Activity parent = Display.getActivity();
        LinearLayout layout = new LinearLayout(parent);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.root = layout;
        root.setBackgroundColor(Color.WHITE);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(parent);
        title.setText(getLabel());
        title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(title);

         // Any mode other than 1, 2 and 4 leaves only the title in the layout.
         if (mode==4) {
            this.spinner=new Spinner(parent);
            SimpleAdapter adapter = new SimpleAdapter(parent, items,
               view.findResourceId("layout.midplistitem"),
               new String[]{"image", "text"},
               new int[]{view.findResourceId("id.midplistitem_image"), view.findResourceId("id.midplistitem_text")});
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(this);
             root.addView(spinner);
         }else if(mode==2){
             LinearLayout checklayout = new LinearLayout(parent);
            checklayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            checklayout.setOrientation(LinearLayout.VERTICAL);
            root.addView(checklayout);
            this.checkBoxes=new CheckBox[items.size()];
            for (int i = 0; i < items.size(); i++) {
                CheckBox select=new CheckBox(parent);
                select.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                select.setText((String) ((Map) items.get(i)).get("text"));
                select.setChecked(false);
                select.setTextColor(Color.BLACK);
                checkBoxes[i]=select;
                checklayout.addView(select);
            }
         }else if(mode==1){
              this.radioGroup = new RadioGroup(parent);
            radioGroup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            radioGroup.setOrientation(LinearLayout.VERTICAL);
            root.addView(radioGroup);
            for (int i = 0, size = items.size(); i < size; i++) {
                RadioButton radio = new RadioButton(parent);
                // Radio ids are the item indexes, so getCheckedRadioButtonId and radioGroup.check
                // both work in item positions.
                radio.setId(i);
                radio.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                radio.setText((String)((Map)items.get(i)).get("text"));
                radio.setChecked(false);
                radio.setTextColor(Color.BLACK);
                radioGroup.addView(radio);
             }
         }

         // each selection encodes index * 10000 + checked flag
         if(selections!=null&&(mode==1||mode==2)){
                for (int i = 0; i < selections.size(); i++) {
                   Integer item=(Integer)selections.elementAt(i);
                    // Example: 30001 gives index 3 checked, and 20000 gives index 2 unchecked,
                    // which radio mode ignores and check-box mode applies.
                    int index=item.intValue()/10000;
                   boolean checked=false;
                   if(item.intValue()%10000==1)
                        checked=true;
                  if(mode==1){
                      if(checked&&radioGroup!=null)
                        radioGroup.check(index);
                  }else if(mode==2){
                        checkBoxes[index].setChecked(checked);
                  }
                 }
        }
        // The radio listener is attached only after stored selections are applied, so restoring
        // them does not fire the change callback.
        if(radioGroup!=null)
            radioGroup.setOnCheckedChangeListener(this);

    }

    /**
     * Drops the spinner, check box and radio references so a later build creates fresh ones; root
     * and items are kept.
     */
    @Override
    public void release() {
         if(spinner!=null)
            spinner=null;
        if(checkBoxes!=null){
               for (int i = 0; i < checkBoxes.length; i++) {
                     checkBoxes[i]=null;
              }
             checkBoxes=null;
        }
        if(radioGroup!=null)
          radioGroup=null;
    }

    @Override
    public android.view.View getView() {
       return root;
    }

    /**
     * Spinner mode gives the selected position, and radio mode gives the checked item index or -1
     * when none is checked. Check-box mode and any other mode give 0.
     */
    public int getSelection() {
        if(mode==4)
            return spinner.getSelectedItemPosition();
        if(mode==1)
            return radioGroup.getCheckedRadioButtonId();
       return 0;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        listener.changed(this);
    }

    /**
     * The position and row id are only logged; the listener receives just this widget and must
     * read the choice through getSelection.
     */
    @Override
    public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
      Log.i("onItemSelected  ",i+"  "+l);
       listener.changed(this);
    }

    @Override
    public void onNothingSelected(AdapterView adapterView) {
     Log.i("onNothingSelected","parent");
    }
}
