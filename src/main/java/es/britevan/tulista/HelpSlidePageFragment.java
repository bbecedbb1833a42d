package es.britevan.tulista;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.shoppinglist.Drawables;
import app.shoppinglist.Layouts;
import app.shoppinglist.ResourceId;
import app.shoppinglist.StringRes;

/**
 * Page fragment of HelpViewPager activity.
 * Used in HelpViewPager to show different slides.
 */
public class HelpSlidePageFragment extends Fragment {
	
	/** Callback listener to activity of this fragment. */
	private HelpSlidePageListener listener;
	/**
	 * The position stays 0 until onCreateView reads it.
	 */
	private int position = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("HelpSlidePageFragment", "onAttach()...");

		// Verify that the host activity implements the callback interface
		try {
			// Keep the host as listener so we can send events to it
			listener = (HelpSlidePageListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement HelpSlidePageListener");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The position alone selects the image and text of the slide.
		this.position = getArguments().getInt("POSITION");

		// Inflate the layout of a help slide
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				Layouts.helpSlidePage, container,
				false);

		ImageView image = (ImageView) rootView
				.findViewById(ResourceId.helpImage);
		TextView text = (TextView) rootView
				.findViewById(ResourceId.helpText);

		// Positions 0 to 3 have content. Slide 0 is image only, and INVISIBLE keeps the text's
		// space so the image does not shift.
		switch (this.position) {
		case 0:
			image.setImageResource(Drawables.helpSlideImage0);
			text.setText("");
			text.setVisibility(View.INVISIBLE);
			break;
		case 1:
			image.setImageResource(Drawables.helpSlideImage1);
			text.setText(StringRes.helpSlideText1);
			break;
		case 2:
			image.setImageResource(Drawables.helpSlideImage2);
			text.setText(StringRes.helpSlideText2);
			break;
		case 3:
			image.setImageResource(Drawables.helpSlideImage3);
			text.setText(StringRes.helpSlideText3);
			break;
		// Any other position shows no image and leaves the text as the layout defines it.
		default:
			image.setImageDrawable(null);
			break;
		}

		return rootView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Only becoming visible is reported. Hiding a slide sends nothing, and the position sent
		// is read from the arguments, as the pager may show a slide before its view is created.
		if (isVisibleToUser) {
			// This slide is now the visible one
			listener.onSlideVisible(getArguments().getInt("POSITION"));
		}
	}

	/**
	 * Interface of activity callback this fragment.
	 */
	public interface HelpSlidePageListener {
		/**
		 * Return event when a slide is selected.
		 *
		 * @param position the new position
		 */
		public void onSlideVisible(int position);
	}
}
