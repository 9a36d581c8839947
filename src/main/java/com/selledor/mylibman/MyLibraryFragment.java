/*
 * Shows one book record at a time from the local database. The user can move between records by
 * swiping, find one by spoken title, duplicate or delete it, and replace, rotate or clear its
 * cover. loadBook is the hub: onStart, swipes, voice results, deletion and the duplicate Snackbar
 * all reach it, and it updates selectedId, ActivityMain.currentId and coverKey, which later
 * handlers read. Covers are files from CoverCache keyed by id and title, and a missing file starts
 * a download whose source comes from preferences. Gallery, camera and speech results return
 * through onActivityResult under request codes 20010, 20020 and 6001.
 */
package com.selledor.mylibman;

import android.app.Activity;
import android.app.Fragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  this class loads the book by its ID and display all fields of the books.
 */
public class MyLibraryFragment extends Fragment implements SwipeListener{

    /**
     * Shared Volley queue from VolleySingleton. Only Google Books lookups go through it, tagged
     * VOLLEY_MY_LIBRARY so that onDestroy and the swipe handlers can cancel them.
     */
    private RequestQueue requestQueue;
    /**
     * Id of the book on screen, or 0 after showEmptyState. The floating button and deleteBook
     * refuse to act unless it is at least 1, and swipes and voice search start their neighbour
     * lookup from it.
     */
    private int selectedId;
    /**
     * Cover cache key of the displayed book, built by loadBook as id, underscore and title, e.g.
     * 12_Dune. onActivityResult writes gallery and camera images to the file for this key.
     */
    private String coverKey;
    /**
     * Snackbar host looked up from the activity in onActivityCreated. Every Snackbar here depends
     * on it being set, so none can be shown from onCreateView.
     */
    private CoordinatorLayout coordinatorLayout;

    /**
     * Inflates the page and sets each field label from the preference key custom_<field>, falling
     * back to the built-in string, wrapped by the x_colon format. The ISBN label has no custom
     * override. It also fetches the shared queue and enables the options menu so
     * onCreateOptionsMenu runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mylibrary, root, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        ((TextView) v.findViewById(R.id.lab_translator)).setText(String.format(getResources().getString(R.string.x_colon), prefs.getString("custom_translator", getResources().getString(R.string.translator))));
        ((TextView) v.findViewById(R.id.lab_publisher)).setText(String.format(getResources().getString(R.string.x_colon), prefs.getString("custom_publisher", getResources().getString(R.string.publisher))));
        ((TextView) v.findViewById(R.id.lab_baseName)).setText(String.format(getResources().getString(R.string.x_colon), prefs.getString("custom_baseName", getResources().getString(R.string.printname))));
        ((TextView) v.findViewById(R.id.lab_language)).setText(String.format(getResources().getString(R.string.x_colon), prefs.getString("custom_language", getResources().getString(R.string.language))));
        ((TextView) v.findViewById(R.id.lab_genre)).setText(String.format(getResources().getString(R.string.x_colon), prefs.getString("custom_genre", getResources().getString(R.string.genre))));
        ((TextView) v.findViewById(R.id.lab_yearPublished)).setText(String.format(getResources().getString(R.string.x_colon), prefs.getString("custom_yearPublished", getResources().getString(R.string.yearpublished))));
        ((TextView) v.findViewById(R.id.lab_pages)).setText(String.format(getResources().getString(R.string.x_colon), prefs.getString("custom_pages", getResources().getString(R.string.pages))));
        ((TextView) v.findViewById(R.id.lab_datePurchased)).setText(String.format(getResources().getString(R.string.x_colon), prefs.getString("custom_datePurchased", getResources().getString(R.string.datepurchased))));
        ((TextView) v.findViewById(R.id.lab_price)).setText(String.format(getResources().getString(R.string.x_colon), prefs.getString("custom_price", getResources().getString(R.string.price))));
        ((TextView) v.findViewById(R.id.lab_bookId)).setText(String.format(getResources().getString(R.string.x_colon), prefs.getString("custom_bookId", getResources().getString(R.string.libid))));
        ((TextView) v.findViewById(R.id.lab_shelfNo)).setText(String.format(getResources().getString(R.string.x_colon), prefs.getString("custom_shelfNo", getResources().getString(R.string.shelfno))));
        ((TextView) v.findViewById(R.id.lab_borrowedBy)).setText(String.format(getResources().getString(R.string.x_colon), prefs.getString("custom_borrowedBy", getResources().getString(R.string.borrowedby))));
        ((TextView) v.findViewById(R.id.lab_dateBorrowed)).setText(String.format(getResources().getString(R.string.x_colon), prefs.getString("custom_dateBorrowed", getResources().getString(R.string.dateborrowed))));
        ((TextView) v.findViewById(R.id.lab_dueDate)).setText(String.format(getResources().getString(R.string.x_colon), prefs.getString("custom_dueDate", getResources().getString(R.string.duedate))));
        ((TextView) v.findViewById(R.id.lab_isbn)).setText(String.format(getResources().getString(R.string.x_colon), getResources().getString(R.string.isbn)));

        requestQueue = VolleySingleton.getInstance().getRequestQueue();

        setHasOptionsMenu(true);
        return v;
    }

    /**
     * Runs once the activity has its view hierarchy, so the activity's coordinator layout can be
     * found here. onStart, which may already show a Snackbar through loadBook, comes after this.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ActivityMain) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.fragment_my_library_title));
        // Marks this page's drawer entry as the current one in ActivityMain.
        ActivityMain.drawerPosition = 2;
        ImageView mCover = (ImageView) getView().findViewById(R.id.cover);
        registerForContextMenu(mCover);
        // A tap on the cover opens the same context menu as a long press, offering gallery,
        // camera, rotate and delete.
        mCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().openContextMenu(v);
            }
        });
        selectedId = ActivityMain.currentId;
        // The stored id is lowered by one before a direction-0 lookup: a stored 5 becomes
        // navigateBook(4, 0), while 0 stays 0. If the lookup finds nothing, loadBook falls back
        // through its own retries.
        selectedId = selectedId > 0 ? selectedId - 1 : selectedId;
        navigateBook(selectedId, 0);
        // Swipes on the scroll container are reported back through onSwipeLeft and onSwipeRight.
        SwipeTouchListener myListener = new SwipeTouchListener(getActivity(), MyLibraryFragment.this);
        NestedScrollView nestedScrollView = (NestedScrollView) getView().findViewById(R.id.myLibraryContainer);
        nestedScrollView.setOnTouchListener(myListener);
        // The activity's shared floating button gets this page's icon and handler each time the
        // page starts. It opens section 5 through selectFragment only while a book is shown.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setImageResource(R.drawable.ic_action_edit_white);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedId > 0) {
                    ((ActivityMain) getActivity()).selectFragment(5, null);
                } else {
                    Snackbar.make(coordinatorLayout, getResources().getString(R.string.no_book_found_add_first), Snackbar.LENGTH_LONG).show();
                }
            }
        });
        fab.show();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Drops any Google Books lookups still queued, so their callbacks cannot reach this
            // fragment's views after it is gone.
            requestQueue.cancelAll("VOLLEY_MY_LIBRARY");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery result: the old cover file is deleted first. If that fails, the new image is not
        // written at all and the old cover stays.
        if ((resultCode == Activity.RESULT_OK) && (data != null) && (requestCode == 20010)) {
            CoverCache mCache = new CoverCache(getActivity());
            File f = mCache.getCoverFile(coverKey);
            if (f.exists()) {
                if (!f.delete()) {
                    Snackbar.make(coordinatorLayout, getResources().getString(R.string.failed_to_delete__existing_image), Snackbar.LENGTH_LONG).show();
                    return;
                }
            }
            // Gallery images are saved unrotated, and the cover view is updated only when decoding
            // produced a bitmap.
            Bitmap theImage = decodeAndSaveImage(data.getData(), f, false);
            if (theImage != null) {
                ImageView cover = (ImageView) getView().findViewById(R.id.cover);
                cover.setImageBitmap(theImage);
            }
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 20020)) {
            if (data != null) {
                Uri imageUri = data.getData();
                CoverCache mCache = new CoverCache(getActivity());
                File f = mCache.getCoverFile(coverKey);
                if (f.exists()) {
                    if (!f.delete()) {
                        Snackbar.make(coordinatorLayout, getResources().getString(R.string.failed_to_delete__existing_image), Snackbar.LENGTH_LONG).show();
                        return;
                    }
                }
                // Without an output location the camera usually returns no address, only a small
                // bitmap in the "data" extra. It is written to the cover file and read from there.
                Bitmap shot = data.getParcelableExtra("data");
                if (imageUri == null && shot != null) {
                    try {
                        FileOutputStream shotStream = new FileOutputStream(f);
                        shot.compress(Bitmap.CompressFormat.PNG, 90, shotStream);
                        shotStream.close();
                        imageUri = Uri.fromFile(f);
                    } catch (Exception e) {
                        // The decode below then reports the failure
                    }
                }
                // decodeAndSaveImage closes both of its read streams before it opens the file for
                // writing, so reading from and saving to f in the same call works on the thumbnail
                // path.
                Bitmap theImage = decodeAndSaveImage(imageUri, f, true);
                if (theImage != null) {
                    ImageView cover = (ImageView) getView().findViewById(R.id.cover);
                    cover.setImageBitmap(theImage);
                }
            } else {
                // With no intent data there is neither an address nor a thumbnail, so nothing is
                // saved.
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.could_not_save_the_captured_image), Snackbar.LENGTH_LONG).show();
            }
        } else if ((resultCode == Activity.RESULT_OK) && (data != null) && (requestCode == 6001)) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the recognizer's first transcript is used. It becomes a title keyword for
            // loadBook, starting from the current book in direction 0.
            String spokenText = matches.get(0);
            Snackbar.make(coordinatorLayout, String.format(getResources().getString(R.string.you_said), spokenText), Snackbar.LENGTH_LONG).show();
            loadBook(selectedId, 0, spokenText);
        }
    }

    /**
     * Inflates the page's menu and connects its SearchView to the activity's searchable
     * configuration, which decides where submitted queries are delivered.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mylibrary, menu);

        MenuItem searchItem = menu.findItem(R.id.searchBook);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = null;
        // Both null checks keep the menu usable if the search item or its action view is absent.
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }

    }


    /**
     * Returns true for the three handled items and passes anything else to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.duplicateEntry:
                duplicateRecord();
                break;
            case R.id.voiceSearch:
                startVoiceSearch();
                break;
            case R.id.deleteEntry:
                deleteBook();
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }


    /**
     * Context menu for the cover image, registered in onStart.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.bookcover_contextmenu, menu);
    }

    /**
     * Dispatches cover menu choices. The rotate entry turns the cover by 90 degrees each time.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.picfromgallery:
                pickFromGallery();
                break;
            case R.id.picfromcamera:
                takePicture();
                break;
            case R.id.rotateCover:
                rotateCover(90);
                break;
            case R.id.clearcachemenu:
                deleteCover();
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }


    /**
     * Rebuilds the cache key from the id and title currently shown rather than from the coverKey
     * field. Both use the id_title form, so they name the same file while the loaded book is on
     * screen. The file is decoded, rotated by angle degrees and written back over itself as PNG.
     */
    public void rotateCover(int angle) {
        String bookName;
        TextView bookNameView = (TextView) getView().findViewById(R.id.bookname);
        bookName = bookNameView.getText().toString();
        TextView bookIdView = (TextView) getView().findViewById(R.id.bookid);
        String bookId = bookIdView.getText().toString();
        CoverCache mCache = new CoverCache(getActivity());
        File coverFile = mCache.getCoverFile(bookId + "_" + bookName);
        Bitmap mBitmap, rotated;
        Matrix matrix;
        // A missing or undecodable file raises an exception here, which ends in the Snackbar below
        // and leaves the file unchanged.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            FileInputStream inStream = new FileInputStream(coverFile);
            mBitmap = BitmapFactory.decodeStream(inStream, null, options);
            inStream.close();
            matrix = new Matrix();
            matrix.postRotate(angle);
            rotated = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
            final FileOutputStream outStream = new FileOutputStream(coverFile);
            rotated.compress(Bitmap.CompressFormat.PNG, 90, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.could_not_rotate_the_image), Snackbar.LENGTH_LONG).show();
        }
        ImageView cover = (ImageView) getView().findViewById(R.id.cover);
        // The view is reloaded from disk with Glide's memory and disk caches bypassed, because the
        // file name is unchanged and a cached copy would show the old orientation. This reload
        // runs after a failure too.
        Glide.with(this).load(coverFile).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(cover);
    }


    /**
     * Decodes an image in two passes: first only its size, to choose a power-of-two sample size,
     * then the pixels. It optionally turns the result 90 degrees and saves it as PNG to file. It
     * returns the bitmap, or null when the pixel decode throws or yields nothing; if only the save
     * fails, the bitmap is still returned.
     */
    private Bitmap decodeAndSaveImage(Uri uri, File file, boolean rotate) {
        Bitmap bitmap;
        int sampleSize = 1;
        try {
            BitmapFactory.Options options1 = new BitmapFactory.Options();
            // Bounds-only decode, which fills outWidth and outHeight without allocating pixels.
            options1.inJustDecodeBounds = true;
            InputStream boundsStream = getActivity().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(boundsStream, null, options1);
            boundsStream.close();
            int originalheight = options1.outHeight;
            int originalwidth = options1.outWidth;
            int scale;
            // Images more than 1.5 times as high as wide are scaled against their height and the
            // large card width; others use their width and the small card width. Integer division
            // truncates: height 3000, width 1000 and a largeCardWidthPx of 600 give scale 5.
            if (((float) originalheight / originalwidth) > 1.5) {
                scale = originalheight / ActivityMain.largeCardWidthPx;
            } else {
                scale = originalwidth / ActivityMain.smallCardWidthPx;
            }
            // largest power of two not above the scale, at least 1
            do {
                sampleSize = sampleSize * 2;
            } while (sampleSize <= scale);
            sampleSize = sampleSize / 2;
        } catch (Exception e) {
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.image_processing_failed), Snackbar.LENGTH_LONG).show();
        }
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        // With inSampleSize 4, a 3000 by 1000 image decodes as 750 by 250.
        options2.inSampleSize = sampleSize;
        try {
            InputStream imageStream = getActivity().getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(imageStream, null, options2);
            imageStream.close();
        } catch (Exception e) {
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.failed_to_capture_the_image), Snackbar.LENGTH_LONG).show();
            return null;
        }
        Matrix matrix;
        Bitmap rotated;
        // Only the camera path asks for the fixed 90-degree turn.
        if (rotate && bitmap != null) {
            matrix = new Matrix();
            matrix.postRotate(90);
            rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap = rotated;
        }
        if (bitmap != null) {
            try {
                // Writes the image to file, which the caller has already tried to delete. PNG is
                // lossless, so the quality value 90 has no effect.
                final FileOutputStream outStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                outStream.flush();
                outStream.close();
            } catch (Exception e) {
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.failed_to_save_the_image_locally), Snackbar.LENGTH_LONG).show();
            }
        }
        return bitmap;
    }


    /**
     * Lets the user pick any openable image; the result returns under request code 20010.
     */
    public void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 20010);
    }


    public void takePicture() {
        // No output location is given; the result arrives under 20020 and is read from
        // data.getData() or, when that is empty, from the small bitmap in the "data" extra.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 20020);
    }


    /**
     * After confirmation, copies the record with id ActivityMain.currentId, refreshes the
     * activity's book count and shows a Snackbar that stays until dismissed, with an action that
     * jumps to the copy.
     */
    public void duplicateRecord() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.duplicate_record));
        builder.setMessage(getResources().getString(R.string.are_you_sure_to_duplicate_this_record))
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        BookDatabase db = new BookDatabase(getActivity());
                        final long latestId;
                        // copyBook returns the id of the new row, which is shown in the message
                        // and used by the jump action.
                        latestId = db.copyBook(ActivityMain.currentId);
                        db.close();
                        ((ActivityMain) getActivity()).refreshBookCount();
                        final Snackbar snackbar = Snackbar.make(coordinatorLayout, (getResources().getString(R.string.new_record_added_with_id_x) + latestId), Snackbar.LENGTH_INDEFINITE);
                        // The failure text is resolved now, while the fragment is attached. The
                        // action may be tapped after the user has moved to another page, where
                        // getResources on this fragment would throw.
                        final String jumpFailedMessage = getResources().getString(R.string.function_does_not_work_in_another_section);
                        snackbar.setAction(getResources().getString(R.string.jump), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // Loads the copy by its id with direction 2. Any
                                            // exception, such as the fragment's view being gone,
                                            // becomes a Toast built on the application context.
                                            navigateBook(Integer.parseInt(String.valueOf(latestId)), 2);
                                            snackbar.dismiss();
                                        } catch (Exception e) {
                                            Toast.makeText(MyApplication.getAppContext(), jumpFailedMessage, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                        );
                        snackbar.show();
                    }
                })
                .create().show();
    }

    /**
     * Starts speech recognition only when a network is connected or connecting and some activity
     * can handle the recognize intent. Otherwise a Snackbar names the condition that failed. The
     * transcript returns under request code 6001.
     */
    public void startVoiceSearch() {

        boolean hasConnection;
        hasConnection = false;

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnectedOrConnecting()) {
            hasConnection = true;
        }
        if (hasConnection) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            PackageManager pm = getActivity().getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
            if (activities.size() == 0) {
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.google_voice_disabled), Snackbar.LENGTH_LONG).show();
            } else {
                // free_form asks the recognizer for unrestricted speech rather than short search
                // phrases.
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
                startActivityForResult(intent, 6001);
            }
        } else {
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.you_need_to_enable_internet_connection), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the cached cover for the id and title on screen and shows the placeholder. When the
     * delete fails, including when no file exists, nothing changes and no message appears.
     */
    public void deleteCover() {
        TextView bookName = (TextView) getView().findViewById(R.id.bookname);
        String curName = bookName.getText().toString();
        TextView bookId = (TextView) getView().findViewById(R.id.bookid);
        String curIdxStr = bookId.getText().toString();
        CoverCache mCache = new CoverCache(getActivity());
        File coverFile = mCache.getCoverFile(curIdxStr + "_" + curName);
        if (coverFile.delete()) {
            ImageView cover = (ImageView) getView().findViewById(R.id.cover);
            cover.setImageResource(R.drawable.no_cover);
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.file_cover_deleted), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Neighbour lookup without a title filter.
     */
    public void navigateBook(int currentId, int nextPrevEnd) {
        loadBook(currentId, nextPrevEnd, null);
    }

    /**
     * Loads the neighbour of currentId in direction nextPrevEnd, filtered by title when keyword is
     * set, and fills every field of the page. An id of 0 from the database means no match and
     * triggers the fallbacks below.
     */
    public void loadBook(int currentId, int nextPrevEnd, String keyword) {

        Book book;

        BookDatabase db = new BookDatabase(getActivity());
        if (keyword != null) {
            book = db.getNeighbourBookByTitle(currentId, nextPrevEnd, keyword);
        } else {
            book = db.getNeighbourBook(currentId, nextPrevEnd);
        }
        db.close();
        // Each fallback restarts from id 0. Without a keyword, (5, 1) finding nothing retries (0,
        // 1), then (0, 0), and shows the empty state only if that also misses. With a keyword, a
        // miss from a nonzero id retries once from 0, and a second miss reports that no title
        // matches. The recursion therefore ends within three calls.
        if (book.getId() == 0) {
            if (keyword != null) {
                if (currentId != 0) {
                    loadBook(0, 0, keyword);
                } else {
                    Snackbar.make(coordinatorLayout, String.format(getResources().getString(R.string.no_book_matches_with_x), keyword), Snackbar.LENGTH_LONG).show();
                }
            } else {
                if (currentId != 0) {
                    navigateBook(0, nextPrevEnd);
                } else {
                    if (nextPrevEnd != 0) {
                        navigateBook(0, 0);
                    } else {
                        showEmptyState();
                    }
                }
            }
        } else {
            // Both the fragment and ActivityMain keep the loaded id, so onStart can begin its
            // lookup from it later.
            selectedId = book.getId();
            ActivityMain.currentId = selectedId;
            // Set before the cover is resolved, so gallery and camera results are saved under this
            // book's key.
            coverKey = book.getId() + "_" + book.getBookName();
            ((TextView) getView().findViewById(R.id.bookid)).setText(String.format(Locale.US, "%d", selectedId));
            ((TextView) getView().findViewById(R.id.bookname)).setText(book.getBookName());
            ((TextView) getView().findViewById(R.id.printname)).setText(book.getPrintName());
            ((TextView) getView().findViewById(R.id.genre)).setText(book.getGenre());
            ((TextView) getView().findViewById(R.id.language)).setText(book.getLanguage());
            ((TextView) getView().findViewById(R.id.writer)).setText(book.getWriter());
            ((TextView) getView().findViewById(R.id.translator)).setText(book.getTranslator());
            ((RatingBar) getView().findViewById(R.id.rating)).setRating(book.getRating());
            ((TextView) getView().findViewById(R.id.publisher)).setText(book.getPublisher());
            // Zero values for year, price and pages are shown as blank fields, e.g. pages 0 gives
            // empty text instead of 0.
            TextView yearPublished = (TextView) getView().findViewById(R.id.yearpublished);
            String publishedYearString = Integer.toString(book.getYearPublished());
            yearPublished.setText(publishedYearString.equals("0") ? "" : publishedYearString);
            TextView bookPrice = (TextView) getView().findViewById(R.id.price);
            String bookPriceString = Double.toString(book.getPrice());
            bookPrice.setText(book.getPrice() == 0 ? "" : bookPriceString);
            ((TextView) getView().findViewById(R.id.datepurchased)).setText(book.getDatePurchased());
            TextView pages = (TextView) getView().findViewById(R.id.pages);
            String pagesString = Integer.toString(book.getPages());
            pages.setText(pagesString.equals("0") ? "" : pagesString);
            TextView loaned = (TextView) getView().findViewById(R.id.loaned);
            // A loan state of 0 means available and hides both borrower rows; any other value
            // shows them, with the status in the highlight colour.
            if (book.getLoaned() == 0) {
                loaned.setText(getResources().getString(R.string.available_in_the_library));
                loaned.setTextColor(ContextCompat.getColor(getActivity(), R.color.PrimaryTextColor));
                getView().findViewById(R.id.cont_borrow_1).setVisibility(View.GONE);
                getView().findViewById(R.id.cont_borrow_2).setVisibility(View.GONE);
            } else {
                loaned.setText(getResources().getString(R.string.not_available_in_the_library));
                loaned.setTextColor(ContextCompat.getColor(getActivity(), R.color.highlighted_neg));
                getView().findViewById(R.id.cont_borrow_1).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.cont_borrow_2).setVisibility(View.VISIBLE);
            }
            ((TextView) getView().findViewById(R.id.borrowedby)).setText(book.getBorrowedBy());
            ((TextView) getView().findViewById(R.id.dateborrowed)).setText(book.getDateBorrowed());
            ((TextView) getView().findViewById(R.id.duedate)).setText(book.getDueDate());
            ((TextView) getView().findViewById(R.id.shelfno)).setText(book.getShelfNo());
            ((TextView) getView().findViewById(R.id.comment)).setText(book.getComment());
            ((TextView) getView().findViewById(R.id.isbn)).setText(book.getIsbn());
            ((TextView) getView().findViewById(R.id.libid)).setText(book.getLibraryId());
            TextView favorite = (TextView) getView().findViewById(R.id.favorite);
            // Only the value 1 marks a favourite; otherwise the line is cleared and hidden.
            if (book.getFavorite() == 1) {
                favorite.setText(Html.fromHtml("&#x2713;") + getResources().getString(R.string.in_favorite_list));
                favorite.setVisibility(View.VISIBLE);
            } else {
                favorite.setText("");
                favorite.setVisibility(View.GONE);
            }
            TextView reading = (TextView) getView().findViewById(R.id.reading);
            if (book.getReading() == 1) {
                // A book in the reading list counts as finished once progress reaches the page
                // count, e.g. progress 300 of 300 pages. Progress 120 of 300 shows it as still in
                // the reading list.
                if (book.getProgress() >= book.getPages()) {
                    reading.setText(Html.fromHtml("&#x2713;") + getResources().getString(R.string.finished_reading));
                    reading.setVisibility(View.VISIBLE);
                } else {
                    reading.setText(Html.fromHtml("&#x2713;") + getResources().getString(R.string.in_reading_list));
                    reading.setVisibility(View.VISIBLE);
                }
            } else {
                reading.setText("");

                reading.setVisibility(View.GONE);
            }
            ImageView cover = (ImageView) getView().findViewById(R.id.cover);
            // A cached cover file wins and is loaded with Glide's caching off, so a replaced file
            // is not hidden by a stale copy. Otherwise the placeholder is shown and, when
            // downloads are enabled and an ISBN is known, a download starts.
            if (book.getId() > 0) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                Boolean prefAsyncCover = prefs.getBoolean("prefAsyncCoverDownload", true);
                String prefAsyncCoverSource = prefs.getString("prefAsyncCoverSource", "1");
                // Same value as the coverKey field, held in a local of the same name.
                String coverKey = book.getId() + "_" + book.getBookName();
                CoverCache myCache = new CoverCache(getActivity());
                File coverFile = myCache.getCoverFile(coverKey);
                String isbnString = book.getIsbn();
                if (coverFile.exists()) {
                    Glide.with(this).load(coverFile).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(cover);
                } else {
                    cover.setImageResource(R.drawable.no_cover);
                    if (prefAsyncCover && !isbnString.equals("")) {
                        // Source preference: 1, the default, uses Open Library by ISBN; 0 first
                        // asks the Google Books API for a thumbnail address; any other value uses
                        // LibraryThing. For Google and LibraryThing, a non-blank personal key from
                        // preferences replaces the built-in one.
                        switch (prefAsyncCoverSource) {
                            case "1":
                                // default=false asks Open Library to answer with an error instead
                                // of a blank image when it has no cover.
                                loadCoverFromUrl("http://covers.openlibrary.org/b/isbn/" + isbnString + ".jpg?default=false", cover, coverFile);
                                break;
                            case "0":
                                String userGoogleApiKey = prefs.getString("prefGoogleApiKeyPersonal", "");
                                String googleApiKey = getResources().getString(R.string.googleApiKey);
                                if (!userGoogleApiKey.trim().equals("")) {
                                    googleApiKey = userGoogleApiKey;
                                }
                                String coverApiUrl = "https://www.googleapis.com/books/v1/volumes?q=isbn:" + isbnString + "&key=" + googleApiKey;
                                fetchGoogleCover(coverApiUrl, cover, coverFile);
                                break;
                            default:
                                String userApiKey = prefs.getString("prefLibraryThingApiKeyPersonal", "");
                                String libraryThingApiKey = getResources().getString(R.string.libraryThingApiKey);
                                if (!userApiKey.trim().equals("")) {
                                    libraryThingApiKey = userApiKey;
                                }
                                String coverUrl = "http://covers.librarything.com/devkey/" + libraryThingApiKey + "/medium/isbn/" + isbnString;
                                loadCoverFromUrl(coverUrl, cover, coverFile);
                                break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Loads the image at coverUrl as a bitmap, skipping Glide's caches, and hands it to a
     * CoverTarget built with the cover file and view.
     */
    public void loadCoverFromUrl(String coverUrl, final ImageView cover, final File coverFile) {
        final CoverTarget mBitmapTarget = new CoverTarget(coverFile, cover);
        Glide.with(this).load(coverUrl).asBitmap().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(mBitmapTarget);
    }

    /**
     * Queries Google Books only when a network is available, and passes the first result's
     * thumbnail link to loadCoverFromUrl. A reply missing items, volumeInfo, imageLinks or
     * thumbnail throws inside handleResponse and is ignored, as are request errors, so the
     * placeholder stays. Without a network nothing is sent.
     */
    public void fetchGoogleCover(final String coverApiUrl, final ImageView cover, final File coverFile) {
        boolean hasConnection;
        hasConnection = false;

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnectedOrConnecting()) {
            hasConnection = true;
        }
        if (hasConnection) {
            JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, coverApiUrl, null, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((JSONObject) response);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        JSONArray items = response.getJSONArray("items");
                        JSONObject item = items.getJSONObject(0);
                        JSONObject volumeInfo = item.getJSONObject("volumeInfo");
                        JSONObject imageLinks = volumeInfo.getJSONObject("imageLinks");
                        String coverUrl = imageLinks.getString("thumbnail");
                        loadCoverFromUrl(coverUrl, cover, coverFile);
                    } catch (Exception e) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            // The tag lets onDestroy and the swipe handlers cancel the request before its reply
            // arrives.
            getRequest.setTag("VOLLEY_MY_LIBRARY");
            requestQueue.add(getRequest);
        }
    }

    /**
     * Replaces the record body with the empty notice and resets selectedId to 0, so the floating
     * button and deleteBook refuse to act.
     */
    public void showEmptyState() {
        ((TextView) getView().findViewById(R.id.emptybox)).setVisibility(View.VISIBLE);
        ((LinearLayout) getView().findViewById(R.id.pageBody)).setVisibility(View.GONE);
        selectedId = 0;
    }

    /**
     * Deletes the selected record after confirmation, but only if selectedId is at least 1 and
     * equals the id shown on screen. A non-numeric or different shown id gives the
     * invalid-selection message.
     */
    public void deleteBook() {
        if (selectedId < 1) {
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.invalid_selection), Snackbar.LENGTH_LONG).show();
        } else {
            TextView dbIdx = (TextView) getView().findViewById(R.id.bookid);
            int displayIdx;
            try {
                displayIdx = Integer.parseInt(dbIdx.getText().toString());
            } catch (NumberFormatException e) {
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.invalid_selection), Snackbar.LENGTH_LONG).show();
                return;
            }
            if (displayIdx == selectedId) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.confirm_deletion))
                        .setMessage(getResources().getString(R.string.are_you_sure_to_delete_this))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                BookDatabase db = new BookDatabase(getActivity());
                                CoverCache mCache = new CoverCache(getActivity());
                                // The cover file is resolved from the database label for
                                // selectedId while the row still exists; only then is the row
                                // deleted.
                                File f = mCache.getCoverFile(db.getItemLabel(selectedId, "booklist"));
                                db.deleteBook(selectedId);
                                db.close();
                                if (f.exists()) {
                                    f.delete();
                                }
                                Snackbar.make(coordinatorLayout, String.format(getResources().getString(R.string.book_x_is_deleted), selectedId), Snackbar.LENGTH_LONG).show();
                                // The next lookup starts from the deleted id in direction 0,
                                // moving to a neighbour. If there is none, loadBook's fallbacks
                                // restart from 0 or show the empty state.
                                navigateBook(selectedId, 0);
                                ((ActivityMain) getActivity()).refreshBookCount();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
            } else {
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.invalid_selection), Snackbar.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Swipe right moves in direction 0. It first cancels pending Google Books lookups, so a late
     * reply for the previous book cannot start a thumbnail load into the shared cover view.
     */
    @Override
    public void onSwipeRight() {
        if (requestQueue != null) {
            requestQueue.cancelAll("VOLLEY_MY_LIBRARY");
        }
        navigateBook(selectedId, 0);
    }

    /**
     * Counterpart of onSwipeRight, moving in direction 1 after the same cancellation.
     */
    @Override
    public void onSwipeLeft() {
        if (requestQueue != null) {
            requestQueue.cancelAll("VOLLEY_MY_LIBRARY");
        }
        navigateBook(selectedId, 1);
    }


}
