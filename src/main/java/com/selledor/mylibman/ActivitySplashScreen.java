/*
 * Shows the splash and credits screen, then opens ActivityMain. onCreate counts the stored books
 * and sets the cover dimensions to a third of the screen size. When the library is empty, it asks
 * whether to load sample data. SampleDataLoader then reads a bundled CSV on a background thread,
 * optionally downloads each cover, inserts all the rows at once and finally starts the main
 * screen. Otherwise the main screen opens after three seconds.
 */
package com.selledor.mylibman;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivitySplashScreen extends Activity {

    /**
     * Set here from the display size: on a 1080 x 1920 screen, coverWidth is (int) 356.4 = 356 and
     * coverHeight is (int) 633.6 = 633.
     */
    public static int coverHeight, coverWidth;
    private Boolean downloadCovers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        ImageButton exitButton = (ImageButton) findViewById(R.id.close);
        exitButton.setVisibility(View.GONE);
        BookDatabase booksDatabase = new BookDatabase(ActivitySplashScreen.this);
        int nBooks = booksDatabase.countBooks();
        booksDatabase.close();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        coverHeight = (int) (size.y * 0.33);
        coverWidth = (int) (size.x * 0.33);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        downloadCovers = sp.getBoolean("prefAsyncCoverDownload", true);
        NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.splash_container);
        scrollView.setFillViewport(true);
        TextView creditText = (TextView) findViewById(R.id.credittext);
        final String email = getResources().getString(R.string.email_link);
        final String website = getResources().getString(R.string.web_link);
        final String sponsorage = getResources().getString(R.string.sponsor_link);
        final String documentation = getResources().getString(R.string.documentation_link);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // When the package cannot be found, "--" is shown in place of the version name.
            version = "--";
        }
        creditText.setText(Html.fromHtml(getResources().getString(R.string.version_colon) + version + "<br/>" +
                        getResources().getString(R.string.email_colon) + "<a href=\"mailto:" + email + "\">" + email + "</a><br/>" +
                        getResources().getString(R.string.web_colon) + "<a href=\"" + website + "\">" + website + "</a><br/>" +
                        "<a href=\"" + documentation + "\">" + getResources().getString(R.string.documentation) + "</a><br/>" +
                        getResources().getString(R.string.sponsorLabel) + "<a href=\"" + sponsorage + "\">" + sponsorage + "</a>"
        ));
        // LinkMovementMethod makes the mailto and web anchors built above tappable.
        creditText.setMovementMethod(LinkMovementMethod.getInstance());
        if (nBooks == 0) {
            showLoadSampleDataDialog();
        } else {
            launchMainAfterDelay(3000);
        }
    }

    private void showLoadSampleDataDialog() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the user must pick Yes or No, and each of the two
        // paths goes on to launch the main screen.
        alertDialog.setCancelable(false);
        alertDialog.setTitle(getResources().getString(R.string.load_sample_data));
        alertDialog.setMessage(getResources().getString(R.string.do_you_want_to_load_sample_data));
        alertDialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                launchMainAfterDelay(3000);
            }
        });
        alertDialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SampleDataLoader loader = new SampleDataLoader();
                loader.execute();
            }
        });
        alertDialog.show();
    }

    public void launchMainAfterDelay(int milliSeconds) {
        // The Handler is created on the UI thread, so the Runnable runs there after the delay;
        // finish removes the splash so that Back does not return to it.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start your app main activity
                Intent i = new Intent(ActivitySplashScreen.this, ActivityMain.class);
                startActivity(i);
                // close this activity
                finish();
            }
        }, milliSeconds);
    }

    private class SampleDataLoader extends AsyncTask<Void, String, Void> {

        /**
         * Looked up in the constructor, which runs on the UI thread from the dialog click; it is
         * only changed from onProgressUpdate and onPostExecute.
         */
        TextView statusView;

        public SampleDataLoader() {
            statusView = (TextView) findViewById(R.id.loader);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String item;
            String progressMessage = getResources().getString(R.string.loading_data_x_completed);
            try {
                InputStream stream = getAssets().open("sample_csv.csv");
                BufferedReader bfr = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                // The first line names the columns, and each later row is mapped onto them in the
                // same order.
                String header = bfr.readLine();
                String[] headerRow = header.split(",");
                int nCols = headerRow.length;
                int iRow = 1;
                HashMap<String, String> bookDetails = new HashMap<String, String>();
                List<Book> books = new ArrayList<Book>();
                while ((item = bfr.readLine()) != null) {
                    // The limit of nCols keeps any extra commas inside the last column. A row with
                    // fewer fields than the header throws, and the catch then skips the insert for
                    // every row.
                    String[] row = item.split(",", nCols);
                    int iCol = 0;
                    for (String col : headerRow) {
                        // The same map is reused for every row; each key is rewritten, since all
                        // rows share the header's columns.
                        bookDetails.put(col, row[iCol++]);
                    }
                    Book currentBook = new Book(bookDetails);
                    books.add(currentBook);
                    if (downloadCovers) {
                        CoverDownloader coverDownloader = new CoverDownloader(ActivitySplashScreen.this);
                        // The cover is saved under the name bookid_bookname; for example, a row
                        // with bookid 7 and bookname Dune gives 7_Dune.
                        coverDownloader.downloadCover(bookDetails.get("isbn"), bookDetails.get("bookid") + "_" + bookDetails.get("bookname"));
                    }
                    // Percent shown per row: row 1 gives 100/24 - 1 = 3, row 12 gives 49 and row
                    // 24 gives 99; the final 100 is published only after the insert.
                    publishProgress(String.format(progressMessage,iRow*100/24 - 1));
                    iRow++;
                }
                // All rows go to the database in one insertBooks call after the whole file has
                // been read, so a failure while reading inserts nothing.
                BookDatabase booksDatabase = new BookDatabase(ActivitySplashScreen.this);
                booksDatabase.insertBooks(books);
                booksDatabase.close();
                bfr.close();
                publishProgress(String.format(progressMessage,100));
            } catch (Exception e) {
                // Replaces the progress text; onPostExecute still runs afterwards and opens the
                // main screen.
                publishProgress(getResources().getString(R.string.unable_to_load_sample_data));
            }
            return null;
        }

        protected void showProgress(final String... progress) {
            statusView.setText(progress[0]);
        }

        /**
         * Runs on the UI thread for each publishProgress value, which is why the view is updated
         * here and not in doInBackground.
         */
        protected void onProgressUpdate(final String... progress) {
            showProgress(progress);
        }

        @Override
        protected void onPostExecute(final Void result) {
            statusView.setText("");
            // Only a short delay is used here, because the loading has already kept the splash
            // screen visible.
            launchMainAfterDelay(10);
        }
    }
}
