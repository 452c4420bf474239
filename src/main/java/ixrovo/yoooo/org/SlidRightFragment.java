package ixrovo.yoooo.org;

import ixrovo.yoooo.db.DBService;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Side menu of channels, most visited first, that forwards a tapped channel's title to a listener
 * set by its host. The first channel loads as soon as the list shows.
 */
public class SlidRightFragment extends Fragment implements AdapterView.OnItemClickListener {
	private View mView;
	private ArrayList<String> channs;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.slidright_layout, null);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		channs = new DBService(getActivity()).getChanns();
		ListView list = (ListView) mView.findViewById(R.id.slidright_list);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, channs));
		list.setOnItemClickListener(this);
		if (mclickListener != null && !channs.isEmpty()) {
			mclickListener.ItemClick(channs.get(0));
		}
	}

	FragmentItemClickListener mclickListener;

	public void setFragmentItemClickListener(FragmentItemClickListener clickListener) {
		mclickListener = clickListener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mclickListener != null) {
			mclickListener.ItemClick(channs.get(position));
		}
	}

	public interface FragmentItemClickListener {
		public void ItemClick(String chann);
	}
}
