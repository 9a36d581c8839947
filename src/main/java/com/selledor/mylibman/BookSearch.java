/*
 * Builds a search URL for one of two online book catalogues and turns the JSON reply into BookInfo
 * records. The constructor reads the preferences for online lookup, language and a personal API
 * key, checks whether a network is connected, and notes whether any search term was given. Callers
 * test isReady, show getErrorMessage when it fails, and otherwise call buildUrl and pass the
 * fetched JSON to parseResults. searchType "0" selects Google Books and any other value selects
 * Open Library, in both building and parsing. The setters must run before buildUrl or
 * parseResults, because both read the fields when called.
 */
package com.selledor.mylibman;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BookSearch {

	// Search parameters
	private String identifier = "";
	private String title = "";
	private String author = "";
	/**
	 * No code assigns this, so every identifier search is an ISBN search.
	 */
	private String searchField = "isbn";
	/**
	 * Caps both the page size requested in the URL and the number of records parsed from a reply.
	 */
	private int maxResults=40;
	private String language="en";
	private int startIndex=0;
	private Boolean onlineInfoEnabled = true;
	/**
	 * False when title, author and identifier are all empty.
	 */
	private Boolean hasQuery =true;
	private String searchType;
	/**
	 * When true, the reply is a single volume record, and extra fields such as description and
	 * preview link are read.
	 */
	private Boolean detailed = false;
	private Boolean networkAvailable = true;
	private String apiKey;
	private Context context;
	
	BookSearch (Context context, String title,String author,String identifier,String searchType){
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
		onlineInfoEnabled = SP.getBoolean("prefOnlineBookInfo", true);
		this.searchType = searchType;
		this.language =SP.getString("prefOnlineBookLanguage", "en");

		//Set the api key to use for google api calls. Default to in built key
		this.apiKey= context.getResources().getString(R.string.googleApiKey);
		// A personal key from settings replaces the built-in key; trim makes a blank or
		// whitespace-only setting fall back to the resource key.
		this.apiKey = SP.getString("prefGoogleApiKeyPersonal", "");
		if (this.apiKey.trim().equals("")){
			this.apiKey = context.getResources().getString(R.string.googleApiKey);
		}

		this.context = context;
		this.title=title;
		this.author=author;
		this.identifier =identifier;
		
		// Check whether network connectivity is available

		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when no network is active, so both cases mark the
		// network as unavailable.
		if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
			networkAvailable = false;
		}

		// title, author and identifier must be non-null; an empty string means the term was not
		// given.
		if (this.title.equals("") && this.author.equals("")
				&& this.identifier.equals(""))
			hasQuery = false;

	}
	
	/**
	 * A detailed lookup needs no search terms, but every lookup needs a network and the
	 * online-info preference.
	 */
	Boolean isReady (){
		Boolean ready = true;
		
		if (!networkAvailable ||!onlineInfoEnabled||(!hasQuery && !detailed) )
			ready = false;
		return ready;
	}

	/**
	 * Checks the conditions in a fixed order and names the first one that fails; it falls back to
	 * a generic message when none of the three fail.
	 */
	String getErrorMessage(){
		String message = context.getResources().getString(
				R.string.some_unusual_thing_happened);;
		if (!networkAvailable) {
			message = context.getResources().getString(
					R.string.you_need_to_enable_internet_connection);
		} else if (!onlineInfoEnabled) {
			message = context.getResources().getString(
					R.string.enable_online_book_info_retrieval);
		} else if (!hasQuery) {
			message = context.getResources().getString(
					R.string.enter_book_name_writer_isbn);
		}
		return message;
	}

	void setStartIndex(int startIndex){
		// Negative offsets become zero.
		this.startIndex = Math.max(0, startIndex);
	}

	void setSearchType(String searchType){
		this.searchType=searchType;
	}

	void setMaxResults(int maxResults){
		this.maxResults =maxResults;
	}
	
	void setDetailed(Boolean detailed){
		this.detailed = detailed;
	}
	public String buildUrl() {
		String url = "";
		
		if (searchType.equals("0")){
			
			// Spaces are stripped from the identifier, so "978 0 1" is sent as isbn:97801.
			if (!identifier.equals("")) {
				url = "https://www.googleapis.com/books/v1/volumes?q="
						+ searchField
						+ ":"
						+ identifier.replace(" ", "")
						+ "&projection=full&langRestrict=" + language
						+ "&maxResults=" + maxResults + "&startIndex="
						+ startIndex + "&orderBy=relevance&key=" +apiKey;
			} else {
				// Each term adds a leading "+" that substring(1) removes. Title "War and Peace"
				// with author "Tolstoy" gives q=intitle:'War+and+Peace'+inauthor:'Tolstoy'. With
				// neither term set, substring(1) on the empty string throws, so this path needs
				// hasQuery.
				if (!title.equals(""))
					url = url + "+intitle:'" + title.replace(" ", "+") + "'";
				if (!author.equals(""))
					url = url + "+inauthor:'" + author.replace(" ", "+") + "'";

				url = "https://www.googleapis.com/books/v1/volumes?q="
						+ url.substring(1)
						+ "&projection=full&langRestrict=" + language
						+ "&maxResults=" + maxResults + "&startIndex="
						+ startIndex + "&orderBy=relevance&key=" +apiKey;
			}
		}
		else{
			if (!identifier.equals("")) {
				// The identifier is sent as an Open Library bibkey, for example bibkeys=isbn:123.
				// parseOpenLibrary later splits that key on ":" to recover the type and the value.
				url="https://openlibrary.org/api/books?bibkeys="+ searchField+":"+identifier+"&jscmd=data&format=json&limit="+maxResults+"&&offset="+startIndex;
				
			}else{
				// Each term ends in "&", so the limit parameter can follow directly. Title "War
				// and Peace" gives search.json?title=War+and+Peace&limit=40&offset=0. With no
				// terms, the URL starts at limit.
				if (!title.equals(""))
					url = url +"title="+ title.replace(" ", "+") + "&";
				if (!author.equals(""))
					url = url +"author="+ author.replace(" ", "+") + "&";
				
				url =  "https://openlibrary.org/search.json?"+ url 
						+ "limit=" + maxResults + "&" + "offset="
						+ startIndex;
			}
		}
		return url;
	}
	
	/**
	 * Must use the same searchType as the buildUrl call that produced the reply, because the two
	 * sources return differently shaped JSON.
	 */
	ArrayList<BookInfo> parseResults(JSONObject result){
		ArrayList<BookInfo> candidateBooks = new ArrayList<BookInfo>();
		if (searchType.equals("0")){
			candidateBooks = parseGoogleBooks(result);
		}
		else{
			candidateBooks = parseOpenLibrary(result);
		}
		return candidateBooks;
	}

	private ArrayList<BookInfo> parseGoogleBooks(JSONObject result){
		// If book found fetch the info
		JSONObject volumeInfo = null;
		JSONArray arr;
		ArrayList<BookInfo> candidateBooks = new ArrayList<BookInfo>();
		String publishYear = "0";

		// A detailed reply is one volume object, not a list. Wrapping it in a one-element array
		// lets the same loop parse it.
		if (detailed) {
			arr = new JSONArray();
			arr.put(result);
		} else {

			// A reply without "items" means no matches and gives an empty list.
			if (result.has("items")) {
				try {
					arr = result.getJSONArray("items");
				} catch (JSONException e) {
					// This requires context to be an Activity whose layout holds the
					// coordinatorLayout view.
					Snackbar.make((CoordinatorLayout) ((Activity) context)
							.findViewById(R.id.coordinatorLayout),
							context.getResources().getString(
									R.string.failed_to_retrieve_book_details),
							Snackbar.LENGTH_LONG).show();
					return candidateBooks;
				}
			} else {
				return candidateBooks;
			}
		}

		int availableResults = arr.length();
		int resultsToProcess = Math.min(maxResults, availableResults);

		for (int i = 0; i < resultsToProcess; i++) {
			BookInfo candidateBook = new BookInfo();

			// Only the title and selfLink are required. An item missing either is skipped
			// entirely.
			try {
				JSONObject itemObj = arr.getJSONObject(i);
				volumeInfo = itemObj.getJSONObject("volumeInfo");
				candidateBook.setApiUrl(arr.getJSONObject(i).getString(
						"selfLink"));
				candidateBook.setTitle(volumeInfo.getString("title").trim());
				candidateBook.setSource("Google Books");
			} catch (Exception e) {
				continue;
			}
			// The remaining fields are best effort. The first one missing ends this block, and the
			// book is still kept with its later fields at their defaults, so the order of these
			// steps decides what survives.
			try {
				// join quotes each string, and replace strips the quotes: ["A","B"] becomes "A,B".
				candidateBook.setAuthors(volumeInfo.getJSONArray("authors")
						.join(",").replace("\"", ""));
				;
				if (volumeInfo.has("industryIdentifiers")) {
					String isbn = "";

					JSONArray industryIdentifiers = volumeInfo
							.getJSONArray("industryIdentifiers");
					JSONObject industryIdentifier = industryIdentifiers.getJSONObject(0);

					isbn = industryIdentifier.getString("identifier");
					String isbnType = industryIdentifier.getString("type");

					// Only the first two identifiers are examined. [ISBN_10 x, ISBN_13 y] gives y,
					// and any other mix keeps the first identifier.
					if (!isbnType.equals("ISBN_13") && industryIdentifiers.length() > 1) {
						industryIdentifier = industryIdentifiers.getJSONObject(1);
						isbnType = industryIdentifier.getString("type");
						if (isbnType.equals("ISBN_13")) {
							isbn = industryIdentifier.getString("identifier");
						}
					}

					candidateBook.setIsbn(isbn);

				}

				candidateBook.setPublisher(volumeInfo.getString("publisher")
						.trim());
				candidateBook.setLanguage(volumeInfo.getString("language")
						.trim());
				candidateBook.setPageCount(volumeInfo.getInt("pageCount"));
				// "2004-05-01" or "2004" both give 2004. A non-numeric year throws, which the
				// generic catch absorbs.
				publishYear = volumeInfo.getString("publishedDate").split("-")[0];
				candidateBook.setPublishYear(Integer.parseInt(publishYear));
				candidateBook.setCategories(volumeInfo.getJSONArray("categories")
						.join(",").replace("\"", ""));

				candidateBook.setThumbnailUrl(volumeInfo.getJSONObject(
						"imageLinks").getString("thumbnail"));
				candidateBook.setPublisher(volumeInfo.getString("publisher")
						.trim());

				// Retrieve only if returning detailed info
				if (detailed) {
					candidateBook.setDescription(volumeInfo.getString(
							"description").trim());
					candidateBook.setPreviewLink(volumeInfo
							.getString("previewLink").trim());
					// averageRating is read as a string and then parsed as a float.
					candidateBook.setRating(Float.parseFloat(volumeInfo
							.getString("averageRating")));
					candidateBook.setRatingsCount(volumeInfo.getInt("ratingsCount"));
				}

			} catch (Exception e) {
				candidateBooks.add(candidateBook);
				continue;
			}
			
			candidateBooks.add(candidateBook);
		}
		return candidateBooks;
	}

	/**
	 * Handles two reply shapes. A search reply lists records under "docs". A bibkeys reply is an
	 * object keyed by bibkey, such as "isbn:123", with one record per key.
	 */
	private ArrayList<BookInfo> parseOpenLibrary(JSONObject result){	
		// If book found fetch the info
		String publishYear;
		JSONArray arr;
		JSONObject volumeInfo=null;
		
		ArrayList<BookInfo> candidateBooks = new ArrayList<BookInfo>();
		if (result.has("docs")){

			// For search query

			try {
				arr = result.getJSONArray("docs");				
			} catch (JSONException e) {
				Snackbar.make((CoordinatorLayout) ((Activity) context)
								.findViewById(R.id.coordinatorLayout),
						context.getResources().getString(
								R.string.failed_to_retrieve_book_details),
						Snackbar.LENGTH_LONG).show();
				return candidateBooks;
			}

			int availableResultsCount = arr.length();
			int resultsCounttoProcess = Math.min(maxResults, availableResultsCount);

			for (int i = 0; i < resultsCounttoProcess; i++) {
				BookInfo candidateBook= new BookInfo();

				try {
					
					volumeInfo = arr.getJSONObject(i);

					candidateBook.setTitle(volumeInfo.getString("title").trim());
					candidateBook.setSource("Open Library");		
					
				} catch (JSONException e) {
					continue;
				}
				try{
					candidateBook.setAuthors(volumeInfo.getJSONArray("author_name").join(",").replace("\"", ""));
					JSONArray isbnArr = volumeInfo.getJSONArray("isbn");
					String isbn = "";
					// Picks the first 13-character ISBN, or else the last entry.
					// ["0123456789","1234567890123"] gives the second. An empty array leaves "".
					for (int j =0; j<isbnArr.length();j++){
						isbn = isbnArr.getString(j);
						if (isbn.length()==13){
							break;
						}
					}
										
					candidateBook.setIsbn(isbn);
					candidateBook.setPublishYear(volumeInfo.getInt("first_publish_year"));
					candidateBook.setPublisher(volumeInfo.getJSONArray("publisher").getString(0));
					// The cover URL is keyed by the chosen ISBN, so an empty ISBN gives a URL with
					// no number in it.
					candidateBook.setThumbnailUrl("http://covers.openlibrary.org/b/isbn/"+isbn+".jpg?default=false");
					// Uses the first edition key in OLID form, so a later detailed fetch returns a
					// reply that takes the bibkeys branch below.
					candidateBook.setApiUrl("https://openlibrary.org/api/books?bibkeys=OLID:"+ volumeInfo.getJSONArray("edition_key").getString(0)+  "&jscmd=data&format=json");

				} catch (JSONException e) {
					candidateBooks.add(candidateBook);
					continue;
				}
				candidateBooks.add(candidateBook);
			}
		}
		else{

			// For volume info from api url

			//Iterate over each returned key


			@SuppressWarnings("unchecked")
			Iterator<String> bibIds =result.keys();


			// Only entries with a title are counted, and the loop stops once maxResults of them
			// are found; a maxResults of zero processes nothing.
			int bookCounter = 0;
			while(bibIds.hasNext() && !(bookCounter==maxResults)){

				String bibId = bibIds.next();
				BookInfo candidateBook= new BookInfo();

				try {

					volumeInfo = result.getJSONObject(bibId);

					candidateBook.setTitle(volumeInfo.getString("title"));
					candidateBook.setSource("Open Library");
					bookCounter=bookCounter+1;
				} catch (Exception e) {
					continue;
				}

				try{

					// Data always in order Type:Value
					String [] keyValStr = bibId.split(":");
					// A key without ":" throws here, and the book is kept with only its title.
					candidateBook.setIsbn(keyValStr[1]);
					String authors="";
					JSONArray authorsArr = volumeInfo.getJSONArray("authors");
					for (int j=0; j<authorsArr.length();j++){
						authors = authors+authorsArr.getJSONObject(j).getString("name")+", ";
					}
					// Removes the trailing ", ". An empty authors array makes substring throw, so
					// the book is kept with only its title and ISBN.
					authors = authors.substring(0,authors.length() - 2);
					candidateBook.setAuthors(authors);
					candidateBook.setPublisher(volumeInfo.getJSONArray("publishers").getJSONObject(0).getString("name"));
					candidateBook.setPageCount(volumeInfo.getInt("number_of_pages"));
					// Takes the last space-separated token, so "March 5, 2004" gives 2004.
					publishYear = volumeInfo.getString("publish_date").split(" ")[volumeInfo.getString("publish_date").split(" ").length-1];

					candidateBook.setPublishYear(Integer.parseInt(publishYear));
					// Built from the bibkey's type and value: isbn:123 becomes /b/isbn/123.jpg.
					candidateBook.setThumbnailUrl("http://covers.openlibrary.org/b/"+keyValStr[0]+"/"+keyValStr[1]+".jpg?default=false");
					candidateBook.setApiUrl("https://openlibrary.org/api/books?bibkeys=OLID:"+ volumeInfo.getJSONObject("identifiers").getJSONArray("openlibrary").getString(0)+  "&jscmd=data&format=json");

					if (detailed){
						candidateBook.setPreviewLink(volumeInfo.getString("url").trim());
					}
				} catch (Exception e) {
					candidateBooks.add(candidateBook);
					continue;
				}

				candidateBooks.add(candidateBook);

			}
		}
		return candidateBooks;
	}
}
