/*
 * Shows help slides in a ViewPager with a circle indicator and one action label that closes the
 * screen. The EXTRA_REVERSED flag selects a three-page variant that leaves out the first slide. It
 * does this by shifting each pager position by one before passing it to HelpSlidePageFragment as
 * "POSITION". The label text is set both when the adapter instantiates a page and when a fragment
 * reports itself visible through onSlideVisible.
 */
package es.britevan.tulista;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.shoppinglist.Layouts;
import app.shoppinglist.ResourceId;
import app.shoppinglist.StringRes;

import me.relex.circleindicator.CircleIndicator;

public class HelpActivity extends FragmentActivity 
                          implements View.OnClickListener, HelpSlidePageFragment.HelpSlidePageListener
   {
    private ViewPager pager;
    private TextView actionLabel;
    private boolean reversed=false;

    /**
     * Static, so every instance shares it. onCreate sets it before the adapter and the indicator
     * read it.
     */
    private static int pageCount=4;
    public static final String EXTRA_REVERSED = "REVERSED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("HelpActivity","onCreate()...");
        setContentView(Layouts.activity_help);

        Intent i = getIntent();
        this.reversed=i.getBooleanExtra(HelpActivity.EXTRA_REVERSED,false);
        if(reversed) pageCount=3;
        else pageCount=4;

        actionLabel = (TextView) findViewById(ResourceId.help_action);
        actionLabel.setOnClickListener(this);

        pager = (ViewPager) findViewById(ResourceId.help_pager);
        PageAdapter pageAdapter = new PageAdapter (this.getSupportFragmentManager());

        pager.setAdapter(pageAdapter);


        CircleIndicator indicator = (CircleIndicator) findViewById(ResourceId.help_indicator);

        indicator.setViewPager(pager);
        // Draws one dot per page with the first dot selected. This relies on pageCount having just
        // been set above.
        indicator.createIndicators(pageCount, 0);

         indicator.animatePageSelected(0);

        // Lets the indicator follow any later change in the adapter's data.
        pageAdapter.registerDataSetObserver(indicator.getDataSetObserver());
    }


    public void closeHelp() {
        finish();
    }
    
    
    private class PageAdapter extends FragmentStatePagerAdapter
    {
        public PageAdapter(FragmentManager p_fm) {
            super(p_fm);
        }

        @Override
        public Fragment getItem(int position) {
            HelpSlidePageFragment page = new HelpSlidePageFragment();
            Bundle args = new Bundle();
            // In reversed mode, pager positions 0 to 2 become fragment positions 1 to 3. Otherwise
            // positions 0 to 3 pass through unchanged.
            args.putInt("POSITION", reversed? position + 1 : position);
            page.setArguments(args);

            page.onAttach(HelpActivity.this);
            return page;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Runs for each page the pager creates, including neighbouring pages, and sets the
            // label from that page's position.
            if (position == pageCount - 1) {
                actionLabel.setText("Finalize");
            } else {
                actionLabel.setText("Skip");
            }

            return super.instantiateItem(container, position);
        }
    }
    
    @Override
	public void onSlideVisible(int position) {
    // "Skip" appears only in the normal mode on a page other than the last. Reversed mode always
    // shows the finish text.
    if(!reversed && position!=pageCount-1)
    	actionLabel.setText(StringRes.help_skip);
    else
    	actionLabel.setText(StringRes.help_finish);
    	
    }

	@Override
	public void onClick(View v) {
		// Only the action label is registered with this listener, and closing the help happens
		// only for its id.
		if(v.getId()==ResourceId.help_action)
		{
            this.closeHelp();
		}
	}

}
