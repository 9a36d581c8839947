/*
 * Starts a backup when its broadcast arrives. It counts the stored books, names the backup after
 * the current time and that count, and passes the name to ServiceClassImportExport together with a
 * code and a key extra.
 */
package com.selledor.mylibman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BroadcastReceiverPeriodicBackup extends BroadcastReceiver{
    @Override

    public void onReceive(Context context, Intent intent) {
        BookDatabase booksDatabase = new BookDatabase(context);
        int nBooks = booksDatabase.countBooks();
        booksDatabase.close();
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault());
        String formattedDate = df.format(c.getTime());
        // Gives names in the form yyyyMMdd_HHmmss_42books for a library of 42 books.
        String backupName = formattedDate+"_"+nBooks+"books";
        Intent service = new Intent(context, ServiceClassImportExport.class);
        service.putExtra("code", 1992);
        service.putExtra("url", backupName);
        service.putExtra("key", "comma");
        context.startService(service);
    }
}
