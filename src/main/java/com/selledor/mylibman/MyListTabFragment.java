/*
 * Shows one page of the reading list pager. The tab name comes from the "tab" argument and picks
 * both the database query and the adapter, while the static MyListFragment.currentTab supplies the
 * reading filter. Data is loaded in onStart rather than onCreateView, so the list is read again
 * each time the page starts.
 */
package com.selledor.mylibman;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class MyListTabFragment extends Fragment {

	private String tabName;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Read once per instance; the same value later selects the adapter in onStart.
		tabName = getArguments().getString("tab");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		 return inflater.inflate(R.layout.fragment_mylist_viewpager, container, false);

	}

	@Override
	public void onStart(){
		super.onStart();

		BookDatabase db = new BookDatabase(getActivity());

		ArrayList<BookListItem> books = db.getListItems(tabName, MyListFragment.currentTab);
		
		db.close();
		
		TextView lblSearchBox = (TextView) getView().findViewById(R.id.lsearchbox);
		// An empty list shows the search-box label in place of the list.
		if(books.size() == 0){
			lblSearchBox.setVisibility(View.VISIBLE);
		} else {
			lblSearchBox.setVisibility(View.GONE);
		}
		
		RecyclerView mRecycler = (RecyclerView) getView().findViewById(R.id.recyclerView);
		mRecycler.setHasFixedSize(true);

		RecyclerView.Adapter recyclerViewAdapter = null;
		switch(tabName){
		
		case "favorite":
			recyclerViewAdapter = new FavoriteAdapter(getActivity(), books);
			break;			
		case "reading":
			recyclerViewAdapter = new ReadingBooksAdapter(getActivity(), books, MyListFragment.currentTab);
			break;
		case "loaned":
			recyclerViewAdapter = new LoanedBooksAdapter(getActivity(), books);
			break;
		// Any tab name other than favorite, reading or loaned shows the wish list.
		default:
			recyclerViewAdapter = new WishlistAdapter(getActivity(), books);
			break;
		}
		mRecycler.setAdapter(recyclerViewAdapter);
		mRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
		
	}

}
