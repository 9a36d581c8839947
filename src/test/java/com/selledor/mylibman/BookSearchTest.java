/*
 * Checks BookSearch directly: buildUrl for each source and query form, parseResults on
 * hand-written JSON replies, and isReady and getErrorMessage when no network is active. The source
 * is the last constructor argument, "0" giving Google Books URLs and "1" Open Library ones. One
 * parseResults accepts Google's items array, Open Library's docs array and Open Library's bibkeys
 * object keyed by isbn. One test also drives the online search screen and the online details
 * activity to see the messages shown to the user. setUp resets the static currentId and turns
 * cover downloads off.
 */
package com.selledor.mylibman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The rules online search rests on: the URL of each source and form, the partial records kept from
 * replies with missing fields, and the messages when a search cannot run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class BookSearchTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LibrarySupport.coverDownloads(false);
        ActivityMain.currentId = 0;
    }

    @Test
    public void buildUrlForEachSourceAndForm() {
        // Every Google URL ends with the API key string resource, so the expected URLs are built
        // with whatever value it holds.
        String key = app.getString(R.string.googleApiKey);
        // The space inside the isbn is dropped: 978 0451524935 becomes isbn:9780451524935.
        assertEquals("https://www.googleapis.com/books/v1/volumes?q=isbn:9780451524935&projection=full&langRestrict=en"
                        + "&maxResults=40&startIndex=0&orderBy=relevance&key=" + key,
                new BookSearch(app, "", "", "978 0451524935", "0").buildUrl());
        BookSearch words = new BookSearch(app, "War and Peace", "Tolstoy", "", "0");
        // A negative start index comes out as startIndex=0 and maxResults 3 replaces the default
        // 40; spaces in title and author become + and each term is quoted.
        words.setStartIndex(-5);
        words.setMaxResults(3);
        assertEquals("https://www.googleapis.com/books/v1/volumes?q=intitle:'War+and+Peace'+inauthor:'Tolstoy'"
                + "&projection=full&langRestrict=en&maxResults=3&startIndex=0&orderBy=relevance&key=" + key, words.buildUrl());
        // With only an author the query has just the inauthor term, with the default 40 results
        // from index 0.
        assertEquals("https://www.googleapis.com/books/v1/volumes?q=inauthor:'Leo+Tolstoy'&projection=full&langRestrict=en"
                        + "&maxResults=40&startIndex=0&orderBy=relevance&key=" + key,
                new BookSearch(app, "", "Leo Tolstoy", "", "0").buildUrl());
        // The isbn wins over title and author.
        assertEquals("https://openlibrary.org/api/books?bibkeys=isbn:9780451524935&jscmd=data&format=json&limit=40&&offset=0",
                new BookSearch(app, "1984", "", "9780451524935", "1").buildUrl());
        // Without an isbn, Open Library uses search.json with title and author parameters and the
        // same limit and offset defaults.
        assertEquals("https://openlibrary.org/search.json?title=War+and+Peace&author=Tolstoy&limit=40&offset=0",
                new BookSearch(app, "War and Peace", "Tolstoy", "", "1").buildUrl());
    }

    @Test
    public void googleRepliesWithMissingFieldsKeepWhatCameBefore() throws Exception {
        BookSearch search = new BookSearch(app, "x", "", "", "0");
        // Six items: the first has no selfLink and the second no title, and both are dropped; the
        // other four are kept even where they stop at a missing field.
        ArrayList<BookInfo> books = search.parseResults(new JSONObject("{items:["
                + "{volumeInfo:{title:'No self link'}},"
                + "{selfLink:'s/1',volumeInfo:{authors:['No title']}},"
                + "{selfLink:'s/2',volumeInfo:{title:' Full ',authors:['A','B'],industryIdentifiers:["
                + "{type:'ISBN_10',identifier:'0451524934'},{type:'ISBN_13',identifier:'9780451524935'}],"
                + "publisher:'P',language:'en',pageCount:12,publishedDate:'2004-05-12',categories:['Fiction'],"
                + "imageLinks:{thumbnail:'http://t/2'}}},"
                + "{selfLink:'s/3',volumeInfo:{title:'Stops at language',authors:['C'],publisher:'Q',pageCount:99}},"
                + "{selfLink:'s/4',volumeInfo:{title:'No authors',publisher:'R'}},"
                + "{selfLink:'s/5',volumeInfo:{title:'Ten only',authors:['D'],industryIdentifiers:["
                + "{type:'ISBN_10',identifier:'0451524934'}],publisher:'S'}}]}"));
        assertEquals(4, books.size());
        BookInfo full = books.get(0);
        // The title is trimmed, authors are joined by a comma with no space, the ISBN_13 is kept
        // over the ISBN_10, and only the year of publishedDate is stored.
        assertEquals("Full", full.getTitle());
        assertEquals("A,B", full.getAuthors());
        assertEquals("9780451524935", full.getIsbn());
        assertEquals(2004, full.getPublishYear());
        assertEquals("Fiction", full.getCategories());
        assertEquals("http://t/2", full.getThumbnailUrl());
        assertEquals("s/2", full.getApiUrl());
        assertEquals("Google Books", full.getSource());
        // Item s/3 has no language, so fields read after it keep their defaults: pageCount 0
        // although the reply gave 99, and an empty thumbnail, while the publisher, read before, is
        // kept.
        BookInfo partial = books.get(1);
        assertEquals("Q", partial.getPublisher());
        assertEquals(0, partial.getPageCount());
        assertEquals("", partial.getThumbnailUrl());
        // Item s/4 has no authors, and its publisher R is lost too, since reading stops there.
        BookInfo bare = books.get(2);
        assertEquals("", bare.getAuthors());
        assertEquals("", bare.getPublisher());
        // a lone ISBN_10 is kept, and the fields after it are read
        assertEquals("0451524934", books.get(3).getIsbn());
        assertEquals("S", books.get(3).getPublisher());
        // A reply without an items array gives an empty list, not an exception.
        assertEquals(0, search.parseResults(new JSONObject("{totalItems:0}")).size());
    }

    @Test
    public void openLibraryRepliesWithMissingFieldsKeepWhatCameBefore() throws Exception {
        BookSearch search = new BookSearch(app, "x", "", "", "1");
        // Of three docs, the one without a title is dropped. For Full, the 13-digit entry is
        // chosen from the isbn list, the details URL comes from the first edition_key and the
        // cover URL from the chosen isbn.
        ArrayList<BookInfo> docs = search.parseResults(new JSONObject("{docs:["
                + "{author_name:['No title']},"
                + "{title:'Full',author_name:['A','B'],isbn:['0451524934','9780451524935','x'],first_publish_year:1950,"
                + "publisher:['P'],edition_key:['OL1M']},"
                + "{title:'No year',author_name:['C'],isbn:['123']}]}"));
        assertEquals(2, docs.size());
        assertEquals("9780451524935", docs.get(0).getIsbn());
        assertEquals("A,B", docs.get(0).getAuthors());
        assertEquals("https://openlibrary.org/api/books?bibkeys=OLID:OL1M&jscmd=data&format=json", docs.get(0).getApiUrl());
        assertEquals("http://covers.openlibrary.org/b/isbn/9780451524935.jpg?default=false", docs.get(0).getThumbnailUrl());
        // The No year doc's single isbn 123 is kept as it is; with first_publish_year missing the
        // year stays 0 and the thumbnail stays empty.
        assertEquals("123", docs.get(1).getIsbn());
        assertEquals(0, docs.get(1).getPublishYear());
        assertEquals("", docs.get(1).getThumbnailUrl());

        // In the bibkeys form the part of each key after isbn: becomes the book's isbn, and
        // authors are objects joined by comma and space, unlike the docs form.
        ArrayList<BookInfo> keyed = search.parseResults(new JSONObject("{"
                + "'isbn:1':{authors:[{name:'No title'}]},"
                + "'isbn:2':{title:'Two',authors:[{name:'A'},{name:'B'}],publishers:[{name:'P'}],publish_date:'March 5, 1999'}}"));
        assertEquals(1, keyed.size());
        assertEquals("2", keyed.get(0).getIsbn());
        assertEquals("A, B", keyed.get(0).getAuthors());
        assertEquals("P", keyed.get(0).getPublisher());
        // number_of_pages is missing: nothing after it is read.
        assertEquals(0, keyed.get(0).getPublishYear());
    }

    @Test
    public void withoutTextOrNetworkTheSearchSaysWhy() {
        StandInServices.start();
        // Empty title, author and isbn with start set make the search screen run at once with
        // nothing to search for.
        Bundle params = new Bundle();
        params.putString("searchTitle", "");
        params.putString("searchAuthor", "");
        params.putString("searchIsbn", "");
        params.putBoolean("start", true);
        ActivityMain main = LibrarySupport.start(2);
        main.selectFragment(8, params);
        LibrarySupport.idle();
        // The status of each source, "0" and "1", reports the missing search text.
        assertEquals(app.getString(R.string.enter_book_name_writer_isbn), OnlineSearchTest.status(main, "0"));
        assertEquals(app.getString(R.string.enter_book_name_writer_isbn), OnlineSearchTest.status(main, "1"));

        // Offline: no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BookSearch offline = new BookSearch(app, "1984", "", "", "0");
        assertFalse(offline.isReady());
        String message = app.getString(R.string.you_need_to_enable_internet_connection);
        assertEquals(message, offline.getErrorMessage());
        params.putString("searchTitle", "1984");
        // Selecting the screen again with a title shows that, once text is given, the network
        // message is reported instead.
        main.selectFragment(8, params);
        LibrarySupport.idle();
        assertEquals(message, OnlineSearchTest.status(main, "1"));
        // The details screen fetches nothing either.
        Intent tap = new Intent(app, ActivityOnlineBookDetails.class).putExtra("selfLink", "https://www.googleapis.com/books/v1/volumes/x")
                .putExtra("thumbnail", "").putExtra("onlineBookSource", "0").putExtra("currId", "0");
        // The details activity is built from the extras of an online result; offline it shows the
        // same message in a snackbar.
        ActivityOnlineBookDetails details = Robolectric.buildActivity(ActivityOnlineBookDetails.class, tap).setup().get();
        LibrarySupport.idle();
        assertTrue(snackbarShows(details.findViewById(R.id.coordinatorLayout), message));
    }

    /**
     * Walks the view tree depth first and returns true at the first TextView whose text equals the
     * message; a snackbar's views are added under the coordinator layout, so searching from there
     * finds it.
     */
    private static boolean snackbarShows(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (snackbarShows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
