/*
 * Shows the side menu and passes taps on its favorite and search rows to one listener set by the
 * host, as the tapped view's id. The click handlers are attached in onActivityCreated, after
 * onCreateView has inflated the layout into mView.
 */
package ixrovo.yoooo.org;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SlidLeftFragment extends Fragment implements View.OnClickListener{	
	private View mView;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.slidleft_layout, null);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//search favorite
		LinearLayout favorite=(LinearLayout)mView.findViewById(R.id.slidleft_favorite);
		favorite.setOnClickListener(this);
		LinearLayout search=(LinearLayout)mView.findViewById(R.id.slidleft_search);
		search.setOnClickListener(this);
		
	}
	
	/**
	 * Stays null until the host calls setFragmentItemClickListener, and until then taps are
	 * dropped.
	 */
	SlidLeftFragmentClickListener mclickListener;
	
	public void setFragmentItemClickListener(SlidLeftFragmentClickListener clickListener) {
		mclickListener = clickListener;
	}

	@Override
	public void onClick(View v) {
		if (mclickListener != null) {
			mclickListener.ItemClick(v.getId());
		}
	}
	
	public interface SlidLeftFragmentClickListener{
		/**
		 * 
		 * @param id
		 * R.id.slidleft_favorite
		 * R.id.slidleft_search
		 */
		public void ItemClick(int id);
	}
}
