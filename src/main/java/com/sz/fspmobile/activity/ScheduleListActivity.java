/*
 * Shows schedule entries from a ScheduleHelper in a list; tapping an entry passes that row's
 * cursor to the helper's openCanendarActivity. The helper is created once in onCreate, and the
 * same instance is shared by the list adapter and the click handler, so both work from one source.
 * Back simply finishes the activity.
 */
package com.sz.fspmobile.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sz.fspmobile.BaseActivity;
import com.sz.fspmobile.util.ResourceHelper;
import com.sz.fspmobile.util.ScheduleHelper;

public class ScheduleListActivity extends BaseActivity {

    private static final String LAYOUT_ID = "sch_list";

    protected ScheduleHelper schedule = null;

    protected ListView topListView = null;
    
    
    @Override
    protected String getLayoutID() {
        return LAYOUT_ID;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        final ResourceHelper resourceHelper = getGlobal().getResourceHelper();
        
        this.schedule = new ScheduleHelper(this);
        
        this.topListView = (ListView) findViewById(resourceHelper.getItemId("topList"));

        // The list view may be absent from the layout; in that case no adapter or click handling
        // is set up.
        if (this.topListView != null) {
            this.topListView.setAdapter(new MenuScheduleListAdapter(this, this.schedule));
            this.topListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter's item at the tapped position is a Cursor for that row, which is
                    // passed on as is.
                    Cursor cursor = (Cursor) topListView.getAdapter().getItem(position);
                    schedule.openCanendarActivity(cursor);
                }

            });
        }
        
    }
    
    @Override
    protected void pressBack() {
        finish();        
    }        
    
}
