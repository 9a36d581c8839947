/*
 * Runs library import and export jobs on the IntentService worker thread, picking the job from an
 * integer code in the starting intent: restore or back up a delimited text file, or exchange the
 * library as JSON with a server URL. onHandleIntent reads the path, key, replace flag and saved
 * library name, clears the stop flag, registers the stop receiver and prepares the notification
 * builder before startOperation dispatches. Every job reports through the shared
 * notificationBuilder and notificationManager under notificationId, which startOperation sets, so
 * that setup must come first. Tapping the notification broadcasts a stop that sets terminated and
 * cancels Volley requests carrying requestTag. Completed file imports and every response handed to
 * importRecords end with a local UPDATE broadcast.
 */
package com.selledor.mylibman;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Service class for import and export operations
public class ServiceClassImportExport extends IntentService
{
    /**
     * Application context captured at the start of each intent; notifications, toasts, preferences
     * and the database are all reached through it, so it must be set before
     * showProgressNotification runs.
     */
    Context appContext;
    /**
     * Set by startOperation to 500 plus the operation code, e.g. 1993 gives 2493, so each kind of
     * job updates its own notification.
     */
    int  notificationId;
    /**
     * Taken from the intent's "code" extra, -1 when absent. Besides the dispatch in
     * startOperation, importFromFile and exportToFile read it to decide whether the path is used
     * as given (1995, 1996) or as a name inside the app files directory.
     */
    int  operationCode;
    /**
     * Tag put on the current Volley request, "VOLLEY_IMPORT" or "VOLLEY_EXPORT", so the stop
     * receiver can cancel that request by tag.
     */
    String requestTag;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Written by the stop receiver on the main thread and polled by the worker-thread loops, hence
     * volatile; onHandleIntent clears it for each new intent.
     */
    volatile boolean terminated=false;
    /**
     * Shared queue from VolleySingleton, stored only by the server methods; the stop receiver
     * cancels on it only when it is non-null.
     */
    RequestQueue requestQueue;
	
    public ServiceClassImportExport()
    {
        // The name given to IntentService labels its worker thread.
        super("ServiceClassImportExport");
    }

    /**
     * Runs on the worker thread once for each queued intent. Extras read are "url" (a file name, a
     * file path or a server URL, depending on the code), "code", an optional "key" and "replace",
     * which defaults to true.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        appContext=getApplicationContext();
        String path;
        String key;
        Boolean replace;
        String libraryName;
        path=intent.getStringExtra("url");
        operationCode=intent.getIntExtra("code",-1);
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(appContext);
        libraryName=prefs.getString("saved_library_name","customImport");
        // For file jobs the key extra carries the separator type. When it is absent the saved
        // admin key is used, and for a server import (1993) with no admin key saved the saved user
        // key is tried; with neither saved the key is an empty string.
        if(intent.hasExtra("key")) key=intent.getStringExtra("key");
        else
        {
            key=prefs.getString("saved_admin_key","");
            if(key.equals("") && operationCode==1993)
            {
                key=prefs.getString("saved_user_key","");
            }
        }
        replace=intent.getBooleanExtra("replace",true);
        // The same service instance handles queued intents one after another, so a stop from an
        // earlier job is cleared here.
        terminated=false;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selledor.mylibman.ServiceClassImportExport.STOPIMEX");
        // Listens for the action that the notification's content intent broadcasts; onDestroy
        // unregisters it.
        registerReceiver(stopReceiver, filter);
        // Only builds the notification; it is first posted when an operation method calls notify.
        showProgressNotification();
        // -1 means the intent had no "code" extra. Other unknown codes go through startOperation's
        // default branch and do nothing.
        if(operationCode!=-1)
        {
            startOperation(path,key,replace,libraryName);
        }
        else
        {
            showMessage(appContext.getResources().getString(R.string.some_unusual_thing_happened));
        }

    }

    @Override
    public void onDestroy()
    {
        // Balances the registerReceiver call made in onHandleIntent.
        unregisterReceiver(stopReceiver);
        if(operationCode==1991)
        {

        }
        else if(operationCode==1995)
        {

        }
        else if(operationCode==1993) {
        }
        super.onDestroy();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app see the UPDATE action
     * after an import.
     */
    public void broadcastUpdate()
    {
        Intent intent = new Intent();
        intent.setAction("com.selledor.mylibman.ServiceClassImportExport.UPDATE");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
    //Cancel an operation when the user taps on the notification
    private final BroadcastReceiver stopReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action check keeps other broadcasts from stopping the job. Setting terminated
            // stops the file loops at their next check, and cancelAll drops a Volley request with
            // the current tag so its listeners are not called.
            if (intent.getAction().equals("com.selledor.mylibman.ServiceClassImportExport.STOPIMEX")) {
                terminated=true;
                if(requestQueue!=null)
                    requestQueue.cancelAll(requestTag);
                showMessage(context.getResources().getString(R.string.operation_terminated));
            }
        }
    };
    /**
     * Wraps the STOPIMEX action in a broadcast PendingIntent and makes it the content intent, so a
     * tap on the notification reaches stopReceiver. The operation methods then change title, text
     * and progress on this one builder.
     */
    protected void showProgressNotification()
    {
        Intent intent=new Intent();
        intent.setAction("com.selledor.mylibman.ServiceClassImportExport.STOPIMEX");
        PendingIntent pendingIntent=PendingIntent.getBroadcast(appContext, 0, intent, 0);
        notificationManager=(NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder=new NotificationCompat.Builder(appContext);
        notificationBuilder.setContentTitle(appContext.getResources().getString(R.string.import_export))
                .setContentText(appContext.getResources().getString(R.string.in_progress))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher);
    }
    //Main import/export function, accepts file- or url path, key (the separator type for file operations) and settings
    private void startOperation(String path,String key,Boolean replace,String libraryName)
    {
        // Example: code 1991 posts under id 2491, and every later notify of this job reuses that
        // id.
        notificationId=500+operationCode;
        // Codes 1991 and 1995 both read a file, and 1992 and 1996 both write one; the file methods
        // tell each pair apart again through operationCode. File jobs take key as the separator
        // type, while the server jobs hash it as the password.
        switch(operationCode)
        {
            case 1991:
                showToast(appContext.getResources().getString(R.string.data_restoration_is_starting));
                importFromFile(key,path);
                break;
            case 1992:
                showToast(appContext.getResources().getString(R.string.data_backup_is_starting));
                exportToFile(key,path);
                break;
            case 1993:
                showToast(appContext.getResources().getString(R.string.importing_from_the_server));
                importFromServer(path,key,replace,libraryName);
                break;
            case 1994:
                showToast(appContext.getResources().getString(R.string.exporting_to_the_server));
                exportToServer(path,key,replace,libraryName);
                break;
            case 1995:
                showToast(appContext.getResources().getString(R.string.importing_from_the_memory));
                importFromFile(key,path);
                break;
            case 1996:
                showToast(appContext.getResources().getString(R.string.exporting_to_the_memory));
                exportToFile(key,path);
                break;
            default:
                break;
        }
    }
    //A basic MD5 hash implementation
    private String md5(String token)
    {
        // Returns the lowercase hex MD5 of the token's bytes in the platform default charset, or
        // null if no MD5 digest can be obtained.
        String hashText=null;
        MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            return hashText;
        }
        digest.update(token.getBytes());
        // Signum 1 makes the 16 digest bytes a non-negative number. toString(16) drops leading
        // zeros, so a digest whose first byte is 0x0f gives 31 digits and the loop prepends one
        // "0" to reach 32.
        BigInteger bigInt=new BigInteger(1,digest.digest());
        hashText=bigInt.toString(16);
        while(hashText.length()<32) hashText="0"+hashText;
        return hashText;
    }
    //Importing from a text or CSV file
    private void importFromFile(String separatorType,String fileName)
    {
        // An indeterminate bar is used while reading, and the running count is shown as text
        // because the total is unknown until the end.
        notificationBuilder.setContentTitle(appContext.getResources().getString(R.string.import_data));
        notificationBuilder.setProgress(0,0,true);
        notificationManager.notify(notificationId, notificationBuilder.build());
        List<Book> bookQueue=new ArrayList<>();
        BufferedReader reader=null;
        File file;
        long insertSize=0;
        String separator;
        int position=0,headerLen;
        int counter=0;
        // Comma and Pipe use a lookahead that matches a separator only if an even number of double
        // quotes follows it to the end of the line, so a separator between a pair of quotes does
        // not split. Example: 1,"a,b",c gives the tokens 1, "a,b" and c. Any other type splits on
        // a plain tab.
        switch(separatorType)
        {
            case "Comma":
                separator=",(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
                break;
            case "Pipe":
                separator="\\|(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
                break;
            default:
                separator="\t";
                break;
        }
        // Plain form of the separator, used below to undo the quoting that exportToFile applies to
        // separators inside a field.
        String delimiter=separatorType.equals("Comma")?",":separatorType.equals("Pipe")?"|":"\t";
        // 1995 opens the path as given. 1991 treats it as a file name inside the app files
        // directory, under the same prefix that exportToFile writes.
        if(operationCode==1995)
        {
            file=new File(fileName);
        }
        else
        {
            file=new File(appContext.getFilesDir(),"b56734_"+fileName);
        }
        try {
            reader = new BufferedReader(new FileReader(file));
            // The first line names the columns, and later rows are matched to them by position, so
            // the column order in the file is free. An empty file makes readLine return null, so
            // this split throws and the general catch reports a format error.
            String[] headers=reader.readLine().split(separator);
            headerLen=headers.length;
            String record;
            while((record=reader.readLine())!=null)
            {
                // The limit caps a row at headerLen tokens, so extra separators stay inside the
                // last column's text, and trailing empty fields are kept rather than dropped.
                String[] tokens = record.split(separator,headerLen);
                position=0;
                HashMap<String,String> map=new HashMap<>();
                // An empty or missing token leaves its header out of the map, so a short row just
                // lacks its later fields. Example with Comma: a field exported as a","b stays one
                // token under the split, and the replace turns it back into a,b.
                for(String head:headers) {
                    // a separator inside a field was written as "<separator>" by the export: put it back
                    if(position<tokens.length && !tokens[position].equals("")) map.put(head,tokens[position].replace("\""+delimiter+"\"",delimiter));
                    position++;
                }
                // Rows without a bookname value are skipped and not counted. The stop check runs
                // only after an accepted row, and a stop discards every row read so far because
                // nothing has reached the database yet.
                if(map.containsKey("bookname"))
                {
                    bookQueue.add(new Book(map));
                    counter++;
                    notificationBuilder.setProgress(0,0,true);
                    notificationBuilder.setContentText(String.format(appContext.getResources().getString(R.string.in_progress_x_records_imported),counter));
                    notificationManager.notify(notificationId, notificationBuilder.build());
                    if(terminated)
                    {
                        showMessage(appContext.getResources().getString(R.string.operation_terminated));
                        reader.close();
                        return;
                    }
                }
            }
            // The whole queue goes to the database in one insertBooks call after reading ends, and
            // the final message shows the count it returns, not counter.
            if(bookQueue.size()>0)
            {
                notificationBuilder.setContentText(appContext.getResources().getString(R.string.inserting_to_database))
                        .setProgress(0,0,true);
                notificationManager.notify(notificationId, notificationBuilder.build());
                BookDatabase database = new BookDatabase(appContext);
                insertSize=database.insertBooks(bookQueue);
                database.close();
            }
            else
            {
                // With no accepted rows the method still goes on to the UPDATE broadcast and a
                // final message with a count of zero, which replaces this text in the
                // notification.
                showMessage(appContext.getResources().getString(R.string.no_data_available_check_book_name_field));
            }
            reader.close();
        } catch (IOException e) {
            // A missing or unreadable file ends up here, and the early return skips the UPDATE
            // broadcast.
            showMessage(appContext.getResources().getString(R.string.error_opening_the_file));
            return;
        }catch(Exception e)
        {
            // Any other exception thrown while parsing or inserting, such as the null header line,
            // is reported as a format error.
            showMessage(appContext.getResources().getString(R.string.file_format_error));
            return;
        }finally
        {
            // Closing again after the explicit closes above has no effect; this covers the paths
            // that leave by exception.
            try { if(reader!=null) reader.close(); } catch(IOException e) {}
        }
        broadcastUpdate();
        showMessage(String.format(appContext.getResources().getString(R.string.x_records_imported),insertSize));
    }
    //JSON request function for importing from the server
    private void importFromServer(String urlImport,String password,final Boolean replaceBooks,String libraryName) {
        // Sends one POST and returns at once. The response arrives later on Volley's listener,
        // which passes a result whose "error" is 0 to importRecords.
        requestTag = "VOLLEY_IMPORT";
        notificationBuilder.setContentTitle(appContext.getResources().getString(R.string.import_data)).setContentText(appContext.getResources().getString(R.string.importing_data)).setProgress(0, 0, true);
        notificationManager.notify(notificationId, notificationBuilder.build());
        // Only the MD5 hex of the key goes into the request body, never the key itself.
        String secretKeyMD5 = md5(password);
        JSONObject jsonObject = new JSONObject();
        // The body carries key as the MD5 of the purchase_key string resource, secretkeymd5 as the
        // hashed user key, and libraryname as the saved library name.
        try {
            //Insert the verification keys
            jsonObject.put("key", md5(getResources().getString(R.string.purchase_key)));
            jsonObject.put("secretkeymd5", secretKeyMD5);
            jsonObject.put("libraryname", libraryName);
        } catch (Exception e) {
            showMessage(appContext.getResources().getString(R.string.data_processing_failed));
        }
        requestQueue=VolleySingleton.getInstance().getRequestQueue();
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, urlImport, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // An "error" of 0 means success, and any other value shows the
                            // server's msg text. A response lacking error or msg is reported as a
                            // server error.
                            int returnCode = response.getInt("error");
                            if(returnCode==0) importRecords(response,replaceBooks);
                            else showMessage(response.getString("msg"));
                        } catch (Exception e) {showMessage(appContext.getResources().getString(R.string.server_error));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures, timeouts and non-success HTTP statuses all reach this
                        // listener and are reported the same way.
                        showMessage(appContext.getResources().getString(R.string.unexpected_error));
                    }
                }){
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        // A 15000 ms timeout with zero retries, so a slow server fails after a single attempt; the
        // tag lets stopReceiver cancel the request.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(15000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        postRequest.setTag(requestTag);
        requestQueue.add(postRequest);
    }
    //Exporting to a text or CSV file
    private void exportToFile(String separatorType,String path)
    {
        // Builds the whole file as one string and writes it at the end, so nothing is written if
        // the job is stopped or the database read fails.
        notificationBuilder.setContentTitle(appContext.getResources().getString(R.string.export_data));
        notificationBuilder.setProgress(0, 0, true);
        notificationManager.notify(notificationId, notificationBuilder.build());
        String separator;
        // Here the separator is the plain character, not the split pattern that importFromFile
        // uses.
        switch(separatorType)
        {
            case "Comma":
                separator=",";
                break;
            case "Pipe":
                separator="|";
                break;
            default:
                separator="\t";
                break;
        }
        File file;
        String exportMessage;
        // 1996 writes to the given path and reports its absolute path. 1992 writes a name inside
        // the app files directory with the prefix that importFromFile reads back.
        if(operationCode==1996)
        {
            file=new File(path);
            exportMessage=appContext.getResources().getString(R.string.file_saved_in)+file.getAbsolutePath();
        }
        else
        {
            file=new File(appContext.getFilesDir(),"b56734_"+path);
            exportMessage=appContext.getResources().getString(R.string.exported_tag)+path;
        }
        try {
            BookDatabase database = new BookDatabase(appContext);
            JSONArray queue= database.exportBooksJson();
            database.close();
            // The header row lists the 24 column names; importFromFile maps each column by these
            // names, and it keeps only rows that have a bookname value.
            String record="bookid"+separator+"libid"+separator+"bookname"+separator+"printname"+separator+"genre"+separator+"language"+separator+"writer"+separator+"translator"+separator+"rating"+separator+"publisher"+separator+
                    "yearpublished"+separator+"price"+separator+"datepurchased"+separator+"pages"+separator+"loaned"+separator+"borrowedby"+separator+"dateborrowed"+separator+"duedate"+
                    separator+"shelfno"+separator+"comment"+separator+"isbn"+separator+"favorite"+separator+"reading"+separator+"progress";
            int document_size=queue.length();
            for(int position=0;position<document_size;position++)
            {
                JSONObject book=queue.getJSONObject(position);
                // Each book becomes one line in header order. Text fields wrap any separator they
                // contain in double quotes, e.g. a,b becomes a","b with the Comma type, while the
                // numeric and flag fields are written unchanged. A missing key makes getInt or
                // getString throw, which ends the export in the catch below.
                record+="\n"+book.getInt("bookid")+separator+book.getString("libid").replace(separator,"\""+separator+"\"")+separator+
                        book.getString("bookname").replace(separator,"\""+separator+"\"")+separator+book.getString("printname").replace(separator,"\""+separator+"\"")+separator+
                        book.getString("genre").replace(separator,"\""+separator+"\"")+separator+book.getString("language").replace(separator,"\""+separator+"\"")+separator+
                        book.getString("writer").replace(separator,"\""+separator+"\"")+separator+book.getString("translator").replace(separator,"\""+separator+"\"")+separator+book.getString("rating")+separator+
                        book.getString("publisher").replace(separator,"\""+separator+"\"")+separator+book.getString("yearpublished")+separator+book.getString("price")+separator+book.getString("datepurchased").replace(separator,"\""+separator+"\"")+separator+
                        book.getString("pages")+separator+book.getString("loaned")+separator+book.getString("borrowedby").replace(separator,"\""+separator+"\"")+separator+book.getString("dateborrowed").replace(separator,"\""+separator+"\"")+separator+book.getString("duedate").replace(separator,"\""+separator+"\"")+separator+
                        book.getString("shelfno").replace(separator,"\""+separator+"\"")+separator+book.getString("comment").replace(separator,"\""+separator+"\"")+separator+book.getString("isbn").replace(separator,"\""+separator+"\"")+separator+book.getString("favorite")+separator+book.getString("reading")+separator+
                        book.getString("progress");
                // Determinate bar: the maximum is the book count and the value is the index just
                // added, so 10 books show 0 through 9.
                notificationBuilder.setProgress(document_size, position, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
                // Stopping returns before the file is opened, so an existing file keeps its old
                // contents.
                if(terminated)
                {
                    showMessage(appContext.getResources().getString(R.string.download_terminated));
                    return;
                }
            }
            // try-with-resources closes the writer, and the UTF-8 encoder sets the output encoding
            // regardless of the platform default.
            try (OutputStreamWriter out = new OutputStreamWriter( new FileOutputStream(file),Charset.forName("UTF-8").newEncoder())) {
                out.write(record);
                out.flush();
            }
            showMessage(appContext.getResources().getString(R.string.finished_dot) + exportMessage);
        }catch(Exception e)
        {
            // JSON, database and I/O failures are all reported with the same message.
            showMessage(appContext.getResources().getString(R.string.file_could_not_be_saved));
        }
    }
    // JSON request function for exporting to the server
    private void exportToServer(String urlExport,String password,Boolean replaceBooks,String libraryName)
    {
        // Sends the whole library plus a map of column labels in one POST; the server's msg is
        // shown as the result and no local data changes.
        requestTag="VOLLEY_EXPORT";
        notificationBuilder.setContentTitle(appContext.getResources().getString(R.string.export_data));
        notificationBuilder.setProgress(0, 0, true);
        notificationManager.notify(notificationId, notificationBuilder.build());
        // Checked before hashing, since md5 calls getBytes on the token.
        if(password==null)
        {
            showMessage(appContext.getResources().getString(R.string.error_processing_the_token));
            return;
        }
        String token=md5(password);
        SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(appContext);
        //Book header information
        JSONObject bookHeader=new JSONObject();
        // Each label comes from a custom_ preference, falling back to a string resource; note that
        // printname is read from custom_baseName and libid from custom_bookId. importRecords
        // writes these same preference keys from a server header. A failing put is ignored.
        try {
            bookHeader.put("bookname",settings.getString("custom_bookName",getResources().getString(R.string.bookname)));
            bookHeader.put("writer",settings.getString("custom_writer",getResources().getString(R.string.writer)));
            bookHeader.put("translator",settings.getString("custom_translator",getResources().getString(R.string.translator)));
            bookHeader.put("publisher",settings.getString("custom_publisher",getResources().getString(R.string.publisher)));
            bookHeader.put("printname",settings.getString("custom_baseName",getResources().getString(R.string.printname)));
            bookHeader.put("language",settings.getString("custom_language",getResources().getString(R.string.language)));
            bookHeader.put("genre",settings.getString("custom_genre",getResources().getString(R.string.genre)));
            bookHeader.put("yearpublished",settings.getString("custom_yearPublished",getResources().getString(R.string.yearpublished)));
            bookHeader.put("pages",settings.getString("custom_pages",getResources().getString(R.string.pages)));
            bookHeader.put("datepurchased",settings.getString("custom_datePurchased",getResources().getString(R.string.datepurchased)));
            bookHeader.put("price",settings.getString("custom_price",getResources().getString(R.string.price)));
            bookHeader.put("libid", settings.getString("custom_bookId", getResources().getString(R.string.libid)));
            bookHeader.put("shelfno",settings.getString("custom_shelfNo",getResources().getString(R.string.shelfno)));
            bookHeader.put("borrowedby",settings.getString("custom_borrowedBy",getResources().getString(R.string.borrowedby)));
            bookHeader.put("dateborrowed",settings.getString("custom_dateBorrowed",getResources().getString(R.string.dateborrowed)));
            bookHeader.put("duedate",settings.getString("custom_dueDate",getResources().getString(R.string.duedate)));
        }catch(JSONException e) {}
        BookDatabase database = new BookDatabase(appContext);
        JSONArray queue= database.exportBooksJson();
        database.close();
        int document_size=queue.length();
        // An empty library sends nothing and only shows a message.
        if(document_size>0)
        {
            //Main JSON request
            JSONObject jsonObject = new JSONObject();
            // replace carries the intent's flag as given. The library name comes from preferences,
            // and the app name, URL and support strings come from resources.
            try {
                jsonObject.put("key",md5(getResources().getString(R.string.purchase_key)));
                jsonObject.put("secretkeymd5",token);
                jsonObject.put("books",queue);
                jsonObject.put("header",bookHeader);
                jsonObject.put("replace",replaceBooks);
                jsonObject.put("libraryname",libraryName);
                jsonObject.put("application",appContext.getResources().getString(R.string.app_name));
                jsonObject.put("url",appContext.getResources().getString(R.string.app_url));
                jsonObject.put("errorreport",appContext.getResources().getString(R.string.app_support));
            } catch (JSONException e) {
                showMessage(appContext.getResources().getString(R.string.data_processing_failed));
                return;
            }
            requestQueue=VolleySingleton.getInstance().getRequestQueue();
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, urlExport, jsonObject,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response) {
                            try
                            {
                                // The server's msg is shown whatever its error value, and a
                                // response without msg counts as a server error.
                                showMessage(response.getString("msg"));
                            }
                            catch (Exception e)
                            {
                                showMessage(appContext.getResources().getString(R.string.server_error));
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            showMessage(appContext.getResources().getString(R.string.some_unusual_thing_happened));
                        }
                    }
            ){
                @Override
                public Map<String, String> getHeaders()
                {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };
            // Same single-attempt 15000 ms policy as the import; the tag lets stopReceiver cancel
            // it.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(15000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            postRequest.setTag(requestTag);
            requestQueue.add(postRequest);
        }
        else
        {
            showMessage(appContext.getResources().getString(R.string.no_book_record_found_in_the_library));
            return;
        }
    }
    //A toast message alert
    private void showToast(String message)
    {
        // Used only for the starting notice in startOperation, so it leaves the notification
        // untouched.
        Toast.makeText(appContext,message,Toast.LENGTH_LONG).show();
    }
    //showMessage displays the message in the notification's progress bar and also as a toast message
    private void showMessage(String message)
    {
        // setProgress(0,0,false) removes any progress bar, so the message text replaces the bar in
        // the notification.
        notificationBuilder.setContentText(message)
                .setProgress(0, 0, false);
        notificationManager.notify(notificationId, notificationBuilder.build());
        Toast.makeText(appContext,message,Toast.LENGTH_LONG).show();
    }
    //importRecords function parses data from a JSON object and requests a database insert query
    public void importRecords(JSONObject response,Boolean replaceBooks)
    {
        // Called from the import listener for a response whose error is 0. All books are converted
        // first and inserted together, so a bad field in any book stops the import before the
        // database is touched.
        int documentSize,book_counter=0;
        try {
            JSONArray list = response.getJSONArray("books");
            List<Book> bookQueue = new ArrayList<Book>();
            documentSize = list.length();
            // An empty list returns early, without clearing the table even when replace is set and
            // without the UPDATE broadcast.
            if (documentSize == 0) {
                showMessage(appContext.getResources().getString(R.string.no_book_record_found_in_the_server));
                return;
            }
            for (int position = 0; position < documentSize; ++position) {
                JSONObject book = list.getJSONObject(position);
                Book entry=new Book();
                // Every field is required: getInt and getString throw JSONException on a missing
                // key, and getInt also throws on a value it can't read as a number, which ends in
                // the parse-error message.
                entry.setId(book.getInt("bookid"));
                entry.setLibraryId(book.getString("libid"));
                entry.setBookName(book.getString("bookname"));
                entry.setPrintName(book.getString("printname"));
                entry.setGenre(book.getString("genre"));
                entry.setLanguage(book.getString("language"));
                entry.setWriter(book.getString("writer"));
                entry.setTranslator(book.getString("translator"));
                entry.setRating(book.getInt("rating"));
                entry.setPublisher(book.getString("publisher"));
                entry.setYearPublished(book.getInt("yearpublished"));
                entry.setPrice(book.getDouble("price"));
                entry.setDatePurchased(book.getString("datepurchased"));
                entry.setDueDate(book.getString("duedate"));
                entry.setPages(book.getInt("pages"));
                entry.setLoaned(book.getInt("loaned"));
                entry.setBorrowedBy(book.getString("borrowedby"));
                entry.setDateBorrowed(book.getString("dateborrowed"));
                entry.setShelfNo(book.getString("shelfno"));
                entry.setComment(book.getString("comment"));
                entry.setIsbn(book.getString("isbn"));
                entry.setFavorite(book.getInt("favorite"));
                entry.setReading(book.getInt("reading"));
                entry.setProgress(book.getInt("progress"));
                bookQueue.add(entry);
                book_counter++;
                // Progress runs from 1 to documentSize, e.g. 3 books show 1/3, 2/3 and 3/3.
                notificationBuilder.setProgress(documentSize, book_counter, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
            notificationBuilder.setContentText(appContext.getResources().getString(R.string.inserting_to_database))
                    .setProgress(0, 0, true);
            notificationManager.notify(notificationId, notificationBuilder.build());
            BookDatabase database = new BookDatabase(appContext);
            // With the replace flag set, the table is reset just before the insert, after every
            // book has parsed.
            if(replaceBooks) database.resetBookTable();
            int insertSize = database.insertBooks(bookQueue);
            database.close();
            //Re-set the book header unless the 'defaultheader' field is non-zero
            if(response.getInt("defaultheader")==0)
            {
                // Writes the server's labels into the custom_ keys that exportToServer reads,
                // storing printname as custom_baseName and libid as custom_bookId; apply saves
                // them in the background. A missing defaultheader or header field throws only
                // after the books are inserted, so those rows stay while a parse error is shown.
                JSONObject bookHeader = response.getJSONObject("header");
                SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(appContext);
                SharedPreferences.Editor editor=settings.edit();
                editor.putString("custom_bookName",bookHeader.getString("bookname"));
                editor.putString("custom_writer",bookHeader.getString("writer"));
                editor.putString("custom_translator",bookHeader.getString("translator"));
                editor.putString("custom_publisher",bookHeader.getString("publisher"));
                editor.putString("custom_baseName",bookHeader.getString("printname"));
                editor.putString("custom_language",bookHeader.getString("language"));
                editor.putString("custom_genre",bookHeader.getString("genre"));
                editor.putString("custom_yearPublished",bookHeader.getString("yearpublished"));
                editor.putString("custom_pages",bookHeader.getString("pages"));
                editor.putString("custom_datePurchased",bookHeader.getString("datepurchased"));
                editor.putString("custom_price",bookHeader.getString("price"));
                editor.putString("custom_bookId",bookHeader.getString("libid"));
                editor.putString("custom_shelfNo",bookHeader.getString("shelfno"));
                editor.putString("custom_borrowedBy",bookHeader.getString("borrowedby"));
                editor.putString("custom_dateBorrowed",bookHeader.getString("dateborrowed"));
                editor.putString("custom_dueDate",bookHeader.getString("duedate"));
                editor.apply();
            }
            // The count shown comes from insertBooks, not from book_counter.
            showMessage(String.format(appContext.getResources().getString(R.string.x_records_imported),insertSize));
        }
        catch(JSONException e)
        {
            showMessage(appContext.getResources().getString(R.string.error_parsing_data));
        }catch(Exception e)
        {
            showMessage(appContext.getResources().getString(R.string.problem_in_importing_data));
        }
        // Runs after success and after either catch, but not after the empty-list return.
        broadcastUpdate();
    }
}
