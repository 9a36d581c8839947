/*
 * Builds a BookSearch from the page's arguments and, when it is ready, sends one Volley GET
 * through the shared queue. The same BookSearch parses the JSON reply, and the books are listed
 * through OnlineSearchAdapter. A tap on a result opens ActivityOnlineBookDetails with that
 * result's links, the source and the current book id. The status text shows each stage: please
 * wait, the search's own error, a generic failure, or no match. It is hidden once books are
 * listed.
 */
package com.selledor.mylibman;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One page of the online search: the results of one source ("0" Google Books, "1" Open Library)
 * for the criteria in its arguments. Nothing is searched until the argument "start" is true.
 */
public class SearchResultsFragment extends Fragment {

	private RequestQueue requestQueue;
	private TextView statusView;
	private ListView resultsList;
	private String searchSource;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search_results, container, false);
		statusView = (TextView) view.findViewById(R.id.searchStatus);
		resultsList = (ListView) view.findViewById(R.id.searchResultsList);

		Bundle args = getArguments();
		// getArguments() is used without a null check, so this page must always be created with an
		// arguments bundle.
		searchSource = args.getString("searchSource");

		// Without start, the empty view is returned and requestQueue stays null, which is why
		// onDestroy checks it.
		if (args.getBoolean("start", false)) {
			BookSearch bookSearch = new BookSearch(getActivity(), args.getString("searchTitle", ""),
					args.getString("searchAuthor", ""), args.getString("searchIsbn", ""), searchSource);
			if (bookSearch.isReady()) {
				fetchResults(bookSearch);
			} else {
				// The search explains why it is not ready; for example, with prefOnlineBookInfo
				// off this is the enable-retrieval prompt checked in ActivityMainTest.
				statusView.setText(bookSearch.getErrorMessage());
			}
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Requests are tagged with this page, so only its own pending search is dropped.
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
	}

	/**
	 * One request to the search's URL; the parsed books are listed, a failure shows a message.
	 */
	private void fetchResults(final BookSearch search) {
		statusView.setText(getResources().getString(R.string.please_wait));
		// The queue is shared by the whole app, so the request is tagged with this page below, and
		// cancelAll in onDestroy touches only it.
		requestQueue = VolleySingleton.getInstance().getRequestQueue();
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, search.buildUrl(), null,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Parsing uses the same BookSearch that built the URL, so the reply is read in the
				// format of the source that was asked.
				showResults(search.parseResults(response));
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Any network or parse error ends the page with this one message; nothing is
				// retried.
				statusView.setText(getResources().getString(R.string.some_unusual_thing_happened));
			}
		});
		request.setTag(this);
		requestQueue.add(request);
	}

	private void showResults(final ArrayList<BookInfo> books) {
		if (books.size() == 0) {
			statusView.setText(getResources().getString(R.string.no_similar_book_was_found));
		} else {
			statusView.setVisibility(View.GONE);
		}
		// The adapter is set even for an empty list, so the list never keeps stale rows.
		resultsList.setAdapter(new OnlineSearchAdapter(getActivity(), books));
		resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The captured list is the one the adapter shows, so the tapped position indexes
				// the same book.
				BookInfo book = books.get(position);
				Intent intent = new Intent(getActivity(), ActivityOnlineBookDetails.class);
				intent.putExtra("selfLink", book.getApiUrl());
				intent.putExtra("thumbnail", book.getThumbnailUrl());
				intent.putExtra("onlineBookSource", searchSource);
				// currentId is read at tap time, not when the search ran, and is passed as text.
				intent.putExtra("currId", String.valueOf(ActivityMain.currentId));
				startActivity(intent);
			}
		});
	}
}
