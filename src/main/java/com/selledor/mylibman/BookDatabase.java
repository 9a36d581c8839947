/*
 * Stores a personal book collection and a wish list in a local SQLite database and serves them to
 * the rest of the app. The helper creates or migrates two tables, booklist and wishlist, and then
 * offers methods for inserting, copying, updating, deleting, searching, counting and exporting
 * rows. Each method opens the database through SQLiteOpenHelper and, in most cases, closes it
 * before returning, so calls do not need to be made in any particular order. Writes that touch
 * many rows at once either run inside one transaction or use a single IN clause with one
 * placeholder per id. Reads map cursor rows into Book, BookListItem, Shelf, HashMap or JSON
 * objects by column name.
 */
package com.selledor.mylibman;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookDatabase extends SQLiteOpenHelper {

    /**
     * Kept for two uses outside the database: showing the error Toast when a migration fails, and
     * building the CoverCache that locates cover files in deleteBooks.
     */
    private Context context;
    /**
     * SQLiteOpenHelper compares this number with the version stored in the database file and calls
     * onUpgrade when the stored one is lower, so raising it is what triggers a migration.
     */
    private static final int DATABASE_VERSION = 21;

    public BookDatabase(Context context) {
        // Opens or creates the database file named mylibmandb; the null factory means the default
        // cursor type is used.
        super(context, "mylibmandb", null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs only when the database file is first created; IF NOT EXISTS also lets resetBookTable
     * call it again to rebuild booklist without touching an existing wishlist.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_BOOK_TABLE = "CREATE TABLE IF NOT EXISTS booklist("
                + "bookid INTEGER PRIMARY KEY NOT NULL,"
                + "libid TEXT NOT NULL, "
                + "bookname TEXT NOT NULL, "
                + "printname TEXT NOT NULL, "
                + "writer TEXT NOT NULL, "
                + "translator TEXT NOT NULL, "
                + "genre TEXT NOT NULL, "
                + "language TEXT NOT NULL, "
                + "rating INTEGER NOT NULL, "
                + "pages INTEGER NOT NULL, "
                + "yearpublished INTEGER NOT NULL, "
                + "publisher TEXT NOT NULL, "
                + "datepurchased DATE NOT NULL, "
                + "price REAL NOT NULL, "
                + "loaned INTEGER NOT NULL, "
                + "duedate DATE NOT NULL, "
                + "borrowedby TEXT NOT NULL, "
                + "dateborrowed DATE NOT NULL, "
                + "shelfno TEXT NOT NULL, "
                + "comment TEXT NOT NULL, "
                + "isbn TEXT NOT NULL, "
                + "favorite INTEGER NOT NULL, "
                + "reading INTEGER NOT NULL, "
                + "progress INTEGER NOT NULL)";
        // Because bookid is declared INTEGER PRIMARY KEY, it aliases the SQLite rowid, so inserts
        // that leave bookid out get the next free id assigned automatically.
        db.execSQL(CREATE_BOOK_TABLE);

        String CREATE_WISH_TABLE = "CREATE TABLE IF NOT EXISTS wishlist("
                + "bookid INTEGER PRIMARY KEY NOT NULL,"
                + "bookname TEXT NOT NULL, "
                + "writer TEXT NOT NULL, "
                + "genre TEXT NOT NULL, "
                + "isbn TEXT NOT NULL)";
        db.execSQL(CREATE_WISH_TABLE);
    }

    /**
     * Applies the migration steps that fit the stored version, working from the oldest step to the
     * newest. For example, oldVersion 12 creates wishlist, adds five columns, fills loaned and
     * reading, and then rebuilds booklist. oldVersion 13 moves its wish-list rows out instead of
     * adding columns, and oldVersion 20 only does the final rebuild.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Everything below is grouped into one transaction, so a failure part way through does
            // not leave a half-migrated schema committed by this block.
            db.beginTransaction();
            if (oldVersion < 21) {
                if (oldVersion < 19) {
                    if (oldVersion < 14) {
                        String CREATE_WISH_TABLE = "CREATE TABLE IF NOT EXISTS wishlist("
                                + "bookid INTEGER PRIMARY KEY NOT NULL,"
                                + "bookname TEXT NOT NULL, "
                                + "writer TEXT NOT NULL, "
                                + "genre TEXT NOT NULL, "
                                + "isbn TEXT NOT NULL)";
                        db.execSQL(CREATE_WISH_TABLE);
                        // At version 13, wish-list entries were rows in booklist marked by a
                        // wishlist column. They are copied into the new table first and only then
                        // deleted from booklist, so no entry is lost.
                        if (oldVersion == 13) {
                            String insert_wishlist = "INSERT INTO wishlist (bookname, writer, genre, isbn)"
                                    + " SELECT bookname, writer, genre, isbn FROM booklist"
                                    + " WHERE wishlist = 1";
                            db.execSQL(insert_wishlist);

                            db.delete("booklist", "wishlist = ?", new String[]{String.valueOf(1)});
                        } else {
                            // Versions below 13 lack these columns, so they are added with
                            // defaults that satisfy NOT NULL for the rows already present.
                            String add_favorite_column = "ALTER TABLE booklist"
                                    + " ADD COLUMN favorite INTEGER NOT NULL DEFAULT 0";
                            db.execSQL(add_favorite_column);

                            String add_reading_column = "ALTER TABLE booklist"
                                    + " ADD COLUMN reading INTEGER NOT NULL DEFAULT 0";
                            db.execSQL(add_reading_column);

                            String add_progress_column = "ALTER TABLE booklist"
                                    + " ADD COLUMN progress INTEGER NOT NULL DEFAULT 0";
                            db.execSQL(add_progress_column);

                            String add_duedate_column = "ALTER TABLE booklist"
                                    + " ADD COLUMN duedate DATE NOT NULL DEFAULT ''";
                            db.execSQL(add_duedate_column);

                            String add_loaned_column = "ALTER TABLE booklist"
                                    + " ADD COLUMN loaned INTEGER NOT NULL DEFAULT 0";
                            db.execSQL(add_loaned_column);

                            // The old inlibrary flag is the inverse of loaned. Rows with inlibrary
                            // 1 get loaned 0, rows with inlibrary 0 get loaned 1, and any other
                            // value keeps the column default of 0.
                            String update_table_loaned_to_0 = "UPDATE booklist SET loaned = 0"
                                    + " WHERE inlibrary = 1";
                            db.execSQL(update_table_loaned_to_0);

                            String update_table_loaned_to_1 = "UPDATE booklist SET loaned = 1"
                                    + " WHERE inlibrary = 0";
                            db.execSQL(update_table_loaned_to_1);
                        }
                    }
                    // Marks as reading every book whose progress has reached its page count, for
                    // example progress 250 of 250 pages. Books with pages 0 are skipped so that an
                    // unknown page count does not count as read.
                    String fill_reading_column = "UPDATE booklist SET reading = 1"
                            + " WHERE progress >= pages AND pages > 0";
                    db.execSQL(fill_reading_column);
                }

                // SQLite cannot drop or reorder columns with ALTER TABLE, so the table is renamed,
                // recreated with the current layout and refilled. Columns left out of the copy,
                // such as inlibrary or wishlist, disappear with booklist_TEMP.
                db.execSQL("ALTER TABLE booklist RENAME TO booklist_TEMP");
                String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS booklist("
                        + "bookid INTEGER PRIMARY KEY NOT NULL,"
                        + "libid TEXT NOT NULL, "
                        + "bookname TEXT NOT NULL, "
                        + "printname TEXT NOT NULL, "
                        + "writer TEXT NOT NULL, "
                        + "translator TEXT NOT NULL, "
                        + "genre TEXT NOT NULL, "
                        + "language TEXT NOT NULL, "
                        + "rating INTEGER NOT NULL, "
                        + "pages INTEGER NOT NULL, "
                        + "yearpublished INTEGER NOT NULL, "
                        + "publisher TEXT NOT NULL, "
                        + "datepurchased DATE NOT NULL, "
                        + "price REAL NOT NULL, "
                        + "loaned INTEGER NOT NULL, "
                        + "duedate DATE NOT NULL, "
                        + "borrowedby TEXT NOT NULL, "
                        + "dateborrowed DATE NOT NULL, "
                        + "shelfno TEXT NOT NULL, "
                        + "comment TEXT NOT NULL, "
                        + "isbn TEXT NOT NULL, "
                        + "favorite INTEGER NOT NULL, "
                        + "reading INTEGER NOT NULL, "
                        + "progress INTEGER NOT NULL)";
                db.execSQL(CREATE_TABLE);

                // Columns are named on both sides, so the order of the SELECT list only has to
                // match the INSERT list and not the order of the CREATE statement. Keeping bookid
                // preserves every id, which cover files and other references rely on.
                String INSERT_TABLE = "INSERT INTO booklist("
                        + "bookid, libid, bookname, printname, genre, language, writer, translator, rating,"
                        + " publisher, yearpublished, price, datepurchased, pages, borrowedby, dateborrowed,"
                        + " shelfno, comment, isbn, favorite, reading, progress, duedate, loaned)"
                        + " SELECT bookid, libid, bookname, printname, genre, language, writer, translator,"
                        + " rating, publisher, yearpublished, price, datepurchased, pages, borrowedby,"
                        + " dateborrowed, shelfno, comment, isbn, favorite, reading, progress, duedate, loaned FROM booklist_TEMP"
                        + " ORDER BY bookid";
                db.execSQL(INSERT_TABLE);

                db.execSQL("DROP TABLE booklist_TEMP");
            }

            // If any step threw, this line is skipped and the changes from this block are not
            // kept. The user sees the update-error Toast instead of the exception propagating.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(context, context.getResources().getString(R.string.database_update_error), Toast.LENGTH_LONG).show();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Empties the collection by dropping booklist and recreating it through onCreate. The wishlist
     * table already exists, so the IF NOT EXISTS clause leaves it unchanged.
     */
    void resetBookTable() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL("DROP TABLE IF EXISTS booklist");
        onCreate(db);

        db.close();
    }

    /**
     * Writes every Book field except its id, so SQLite assigns a new bookid. Returns that id, or
     * -1 when SQLiteDatabase.insert fails, for example on a null value in a NOT NULL column.
     */
    long insertBook(Book book) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("libid", book.getLibraryId());
        values.put("bookname", book.getBookName());
        values.put("printname", book.getPrintName());
        values.put("genre", book.getGenre());
        values.put("language", book.getLanguage());
        values.put("writer", book.getWriter());
        values.put("translator", book.getTranslator());
        values.put("rating", book.getRating());
        values.put("publisher", book.getPublisher());
        values.put("yearpublished", book.getYearPublished());
        values.put("price", book.getPrice());
        values.put("datepurchased", book.getDatePurchased());
        values.put("pages", book.getPages());
        values.put("borrowedby", book.getBorrowedBy());
        values.put("dateborrowed", book.getDateBorrowed());
        values.put("shelfno", book.getShelfNo());
        values.put("comment", book.getComment());
        values.put("isbn", book.getIsbn());
        values.put("favorite", book.getFavorite());
        values.put("reading", book.getReading());
        values.put("progress", book.getProgress());
        values.put("duedate", book.getDueDate());
        values.put("loaned", book.getLoaned());

        return db.insert("booklist", null, values);
    }

    /**
     * Duplicates one booklist row under a new bookid by reading every column except bookid and
     * inserting the values again. Returns the new id, 0 when no row has the given id, or -1 if the
     * insert fails.
     */
    long copyBook(int bookId) {
        SQLiteDatabase db = this.getWritableDatabase();
        long book_id = 0;

        // The id is an int, so concatenating it directly into the SQL yields a plain number
        // literal.
        String query = "SELECT * FROM " + "booklist" + " WHERE bookid = " + bookId;

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("libid", cursor.getString(cursor.getColumnIndex("libid")));
            values.put("bookname", cursor.getString(cursor.getColumnIndex("bookname")));
            values.put("printname", cursor.getString(cursor.getColumnIndex("printname")));
            values.put("genre", cursor.getString(cursor.getColumnIndex("genre")));
            values.put("language", cursor.getString(cursor.getColumnIndex("language")));
            values.put("writer", cursor.getString(cursor.getColumnIndex("writer")));
            values.put("translator", cursor.getString(cursor.getColumnIndex("translator")));
            values.put("rating", cursor.getInt(cursor.getColumnIndex("rating")));
            values.put("publisher", cursor.getString(cursor.getColumnIndex("publisher")));
            values.put("yearpublished", cursor.getInt(cursor.getColumnIndex("yearpublished")));
            values.put("price", cursor.getDouble(cursor.getColumnIndex("price")));
            values.put("datepurchased", cursor.getString(cursor.getColumnIndex("datepurchased")));
            values.put("pages", cursor.getInt(cursor.getColumnIndex("pages")));
            values.put("borrowedby", cursor.getString(cursor.getColumnIndex("borrowedby")));
            values.put("dateborrowed", cursor.getString(cursor.getColumnIndex("dateborrowed")));
            values.put("shelfno", cursor.getString(cursor.getColumnIndex("shelfno")));
            values.put("comment", cursor.getString(cursor.getColumnIndex("comment")));
            values.put("isbn", cursor.getString(cursor.getColumnIndex("isbn")));
            values.put("favorite", cursor.getInt(cursor.getColumnIndex("favorite")));
            values.put("reading", cursor.getInt(cursor.getColumnIndex("reading")));
            values.put("progress", cursor.getInt(cursor.getColumnIndex("progress")));
            values.put("duedate", cursor.getString(cursor.getColumnIndex("duedate")));
            values.put("loaned", cursor.getInt(cursor.getColumnIndex("loaned")));

            book_id = db.insert("booklist", null, values);
        }
        cursor.close();

        return book_id;
    }

    /**
     * The map keys must match the wishlist column names. A missing key puts null into a NOT NULL
     * column, which makes insert return -1 instead of a new id.
     */
    long insertWishlistItem(HashMap<String, String> wishItem) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("bookname", wishItem.get("bookname"));
        values.put("writer", wishItem.get("writer"));
        values.put("genre", wishItem.get("genre"));
        values.put("isbn", wishItem.get("isbn"));

        return db.insert("wishlist", null, values);
    }

    /**
     * Imports many books in one transaction, which is much faster than one commit per row and
     * keeps the batch all-or-nothing when an exception occurs.
     */
    int insertBooks(List<Book> books) {
        SQLiteDatabase db = this.getWritableDatabase();

        int entriesInserted = 0;
        try {
            db.beginTransaction();

            //Loop through the books
            for (Book book : books) {
                //Insert book into the database
                ContentValues values = new ContentValues();
                values.put("libid", book.getLibraryId());
                values.put("bookname", book.getBookName());
                values.put("printname", book.getPrintName());
                values.put("genre", book.getGenre());
                values.put("language", book.getLanguage());
                values.put("writer", book.getWriter());
                values.put("translator", book.getTranslator());
                values.put("rating", book.getRating());
                values.put("publisher", book.getPublisher());
                values.put("yearpublished", book.getYearPublished());
                values.put("price", book.getPrice());
                values.put("datepurchased", book.getDatePurchased());
                values.put("pages", book.getPages());
                values.put("borrowedby", book.getBorrowedBy());
                values.put("dateborrowed", book.getDateBorrowed());
                values.put("shelfno", book.getShelfNo());
                values.put("comment", book.getComment());
                values.put("isbn", book.getIsbn());
                values.put("favorite", book.getFavorite());
                values.put("reading", book.getReading());
                values.put("progress", book.getProgress());
                values.put("duedate", book.getDueDate());
                values.put("loaned", book.getLoaned());

                // Under CONFLICT_IGNORE, a row that breaks a constraint is skipped instead of
                // aborting the batch. The counter below still increases, so the result is the
                // number of books processed rather than the number of rows actually stored.
                db.insertWithOnConflict("booklist", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                entriesInserted += 1;
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The return value still runs the finally block. The transaction was not marked
            // successful, so none of the rows from this batch are kept, and none are counted.
            return 0;
        } finally {
            db.endTransaction();
        }

        return entriesInserted;
    }

    /**
     * Shortcut for navigation without a title filter.
     */
    Book getNeighbourBook(int bookId, int position) {
        return getNeighbourBookByTitle(bookId, position, null);
    }

    /**
     * Chooses a book relative to bookId. Position 0 gives the next higher id, position 1 the next
     * lower id, and any other value gives the exact id. With ids 3, 7 and 9 and bookId 7, position
     * 0 returns 9 and position 1 returns 3. With bookId 0 and position 1 there is no lower bound,
     * so the highest id wins, which means the last book. If no row matches, an empty Book with
     * default fields is returned.
     */
    Book getNeighbourBookByTitle(int bookId, int position, String filter) {
        String selectQuery;

        //Select all query for booklist
        String SELECT_ALL = "SELECT  * FROM " + "booklist";

        String[] filterArg = null;

        String FILTER_BY_TITLE = "";
        if (filter != null) {
            // The fragment ends in AND so that the bookid condition appended after it completes
            // the clause. The filter is wrapped in % signs, so it matches anywhere in the title,
            // and any % or _ typed by the user also act as LIKE wildcards.
            FILTER_BY_TITLE = "bookname LIKE ? AND ";
            filterArg = new String[]{"%" + filter + "%"};
        }

        if (position == 0) {
            selectQuery = SELECT_ALL + " WHERE " + FILTER_BY_TITLE + " bookid > " + bookId + " ORDER BY bookid ASC LIMIT 1";
        } else if (position == 1) {
            if (bookId != 0) {
                selectQuery = SELECT_ALL + " WHERE " + FILTER_BY_TITLE + " bookid < " + bookId;
            } else if (filter != null) {
                // This branch still uses one ? placeholder, which keeps it consistent with the
                // single value in filterArg.
                selectQuery = SELECT_ALL + " WHERE bookname LIKE ? ";
            } else {
                selectQuery = SELECT_ALL;
            }
            selectQuery += " ORDER BY bookid DESC LIMIT 1";
        } else {
            selectQuery = SELECT_ALL + " WHERE " + FILTER_BY_TITLE + " bookid = " + bookId;
        }

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, filterArg);

        Book book = new Book();
        if (cursor.moveToFirst()) {
            book.setId(cursor.getInt(cursor.getColumnIndex("bookid")));
            book.setLibraryId(cursor.getString(cursor.getColumnIndex("libid")));
            book.setBookName(cursor.getString(cursor.getColumnIndex("bookname")));
            book.setPrintName(cursor.getString(cursor.getColumnIndex("printname")));
            book.setGenre(cursor.getString(cursor.getColumnIndex("genre")));
            book.setLanguage(cursor.getString(cursor.getColumnIndex("language")));
            book.setWriter(cursor.getString(cursor.getColumnIndex("writer")));
            book.setTranslator(cursor.getString(cursor.getColumnIndex("translator")));
            book.setRating(cursor.getInt(cursor.getColumnIndex("rating")));
            book.setPublisher(cursor.getString(cursor.getColumnIndex("publisher")));
            book.setYearPublished(cursor.getInt(cursor.getColumnIndex("yearpublished")));
            book.setPrice(cursor.getDouble(cursor.getColumnIndex("price")));
            book.setDatePurchased(cursor.getString(cursor.getColumnIndex("datepurchased")));
            book.setPages(cursor.getInt(cursor.getColumnIndex("pages")));
            book.setLoaned(cursor.getInt(cursor.getColumnIndex("loaned")));
            book.setBorrowedBy(cursor.getString(cursor.getColumnIndex("borrowedby")));
            book.setDateBorrowed(cursor.getString(cursor.getColumnIndex("dateborrowed")));
            book.setShelfNo(cursor.getString(cursor.getColumnIndex("shelfno")));
            book.setComment(cursor.getString(cursor.getColumnIndex("comment")));
            book.setIsbn(cursor.getString(cursor.getColumnIndex("isbn")));
            book.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
            book.setReading(cursor.getInt(cursor.getColumnIndex("reading")));
            book.setProgress(cursor.getInt(cursor.getColumnIndex("progress")));
            book.setDueDate(cursor.getString(cursor.getColumnIndex("duedate")));
        }

        cursor.close();
        db.close();

        return book;
    }

    /**
     * bookid is a NOT NULL primary key, so COUNT(bookid) equals the number of rows.
     * simpleQueryForLong reads the single result without a cursor.
     */
    int countBooks() {
        SQLiteDatabase db = this.getReadableDatabase();

        String countQuery = "SELECT  COUNT(" + "bookid" + ")" + " FROM " + "booklist";

        SQLiteStatement statement = db.compileStatement(countQuery);
        long count = statement.simpleQueryForLong();
        statement.close();

        db.close();

        return (int) count;
    }

    /**
     * Removes only the row and leaves any cover file in place; deleteBooks is the path that also
     * deletes covers.
     */
    void deleteBook(int bookID) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete("booklist", "bookid = ?",
                new String[]{String.valueOf(bookID)});
        db.close();
    }

    void deleteWishlistItem(int bookID) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete("wishlist", "bookid = ?",
                new String[]{String.valueOf(bookID)});
        db.close();
    }

    /**
     * searchValue is a raw WHERE condition and must not be empty, because "WHERE" followed by
     * nothing is invalid SQL. Its ? placeholders are filled from searchArgs in order. An empty
     * orderBy leaves the order to SQLite, and orderBy must not be null because equals is called on
     * it. Each row is mapped to a Shelf: bookname becomes the name, writer the description, rating
     * the count and isbn the code.
     */
    ArrayList<Shelf> searchBooks(String orderBy, String searchValue, String[] searchArgs) {
        ArrayList<Shelf> shelfitems = new ArrayList<>();

        String SIMPLE_SELECT = "SELECT  bookid, bookname, writer, rating, isbn FROM " + "booklist"
                + " WHERE " + searchValue;
        String selectQuery;
        if (!orderBy.equals("")) {
            selectQuery = SIMPLE_SELECT + " ORDER BY " + orderBy;
        } else {
            selectQuery = SIMPLE_SELECT;
        }

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, searchArgs);

        if (cursor.moveToFirst()) {
            do {
                Shelf shelfitem = new Shelf();
                shelfitem.setId(cursor.getInt(cursor.getColumnIndex("bookid")));
                shelfitem.setName(cursor.getString(cursor.getColumnIndex("bookname")));
                shelfitem.setDescription(cursor.getString(cursor.getColumnIndex("writer")));
                shelfitem.setCount(cursor.getInt(cursor.getColumnIndex("rating")));
                shelfitem.setCode(cursor.getString(cursor.getColumnIndex("isbn")));

                shelfitems.add(shelfitem);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return shelfitems;
    }

    /**
     * Serialises every booklist row, including bookid, into a JSON array of objects keyed by
     * column name. If a put throws, the array returns with only the rows finished before the
     * failing one.
     */
    JSONArray exportBooksJson() {
        JSONArray booksjson = new JSONArray();

        String selectQuery = "SELECT  * FROM " + "booklist";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                JSONObject bookjson = new JSONObject();
                try {
                    bookjson.put("bookid", cursor.getInt(cursor.getColumnIndex("bookid")));
                    bookjson.put("libid", cursor.getString(cursor.getColumnIndex("libid")));
                    bookjson.put("bookname", cursor.getString(cursor.getColumnIndex("bookname")));
                    bookjson.put("printname", cursor.getString(cursor.getColumnIndex("printname")));
                    bookjson.put("genre", cursor.getString(cursor.getColumnIndex("genre")));
                    bookjson.put("language", cursor.getString(cursor.getColumnIndex("language")));
                    bookjson.put("writer", cursor.getString(cursor.getColumnIndex("writer")));
                    bookjson.put("translator", cursor.getString(cursor.getColumnIndex("translator")));
                    bookjson.put("rating", cursor.getInt(cursor.getColumnIndex("rating")));
                    bookjson.put("publisher", cursor.getString(cursor.getColumnIndex("publisher")));
                    bookjson.put("yearpublished", cursor.getInt(cursor.getColumnIndex("yearpublished")));
                    bookjson.put("price", cursor.getDouble(cursor.getColumnIndex("price")));
                    bookjson.put("datepurchased", cursor.getString(cursor.getColumnIndex("datepurchased")));
                    bookjson.put("pages", cursor.getInt(cursor.getColumnIndex("pages")));
                    bookjson.put("loaned", cursor.getInt(cursor.getColumnIndex("loaned")));
                    bookjson.put("borrowedby", cursor.getString(cursor.getColumnIndex("borrowedby")));
                    bookjson.put("dateborrowed", cursor.getString(cursor.getColumnIndex("dateborrowed")));
                    bookjson.put("duedate", cursor.getString(cursor.getColumnIndex("duedate")));
                    bookjson.put("shelfno", cursor.getString(cursor.getColumnIndex("shelfno")));
                    bookjson.put("comment", cursor.getString(cursor.getColumnIndex("comment")));
                    bookjson.put("isbn", cursor.getString(cursor.getColumnIndex("isbn")));
                    bookjson.put("favorite", cursor.getInt(cursor.getColumnIndex("favorite")));
                    bookjson.put("reading", cursor.getInt(cursor.getColumnIndex("reading")));
                    bookjson.put("progress", cursor.getInt(cursor.getColumnIndex("progress")));
                } catch (Exception e) {
                    return booksjson;
                }
                booksjson.put(bookjson);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return booksjson;
    }

    /**
     * Overwrites every stored column with the Book's values. The row is chosen by the bookID
     * argument, not by any id held in the Book.
     */
    void updateBook(Book book, int bookID) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("libid", book.getLibraryId());
        values.put("bookname", book.getBookName());
        values.put("printname", book.getPrintName());
        values.put("genre", book.getGenre());
        values.put("language", book.getLanguage());
        values.put("writer", book.getWriter());
        values.put("translator", book.getTranslator());
        values.put("rating", book.getRating());
        values.put("publisher", book.getPublisher());
        values.put("yearpublished", book.getYearPublished());
        values.put("price", book.getPrice());
        values.put("datepurchased", book.getDatePurchased());
        values.put("pages", book.getPages());
        values.put("loaned", book.getLoaned());
        values.put("borrowedby", book.getBorrowedBy());
        values.put("dateborrowed", book.getDateBorrowed());
        values.put("shelfno", book.getShelfNo());
        values.put("comment", book.getComment());
        values.put("isbn", book.getIsbn());
        values.put("favorite", book.getFavorite());
        values.put("reading", book.getReading());
        values.put("progress", book.getProgress());
        values.put("duedate", book.getDueDate());

        db.update("booklist", values, "bookid = ?",
                new String[]{String.valueOf(bookID)});
        db.close();
    }

    /**
     * Applies the same column values to several rows in one statement and returns how many rows
     * changed. idsArray must hold at least one id.
     */
    int updateBooks(ContentValues values, String[] idsArray) {
        int booksUpdated = 0;

        SQLiteDatabase db = this.getWritableDatabase();

        // The placeholder list is built from a char array of length n-1. Each NUL becomes "?," and
        // one final "?" is appended, so three ids give "bookid IN (?,?,?)". An empty array makes
        // the length -1 and throws NegativeArraySizeException.
        booksUpdated = db.update("booklist", values, "bookid IN (" + new String(new char[idsArray.length - 1]).replace("\0", "?,") + "?)",
                idsArray);
        db.close();

        return booksUpdated;
    }

    /**
     * Partial update: only the columns present in values change, so their keys must be booklist
     * column names.
     */
    void updateBookValues(ContentValues values, int bookID) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.update("booklist", values, "bookid = ?",
                new String[]{String.valueOf(bookID)});
        db.close();
    }

    /**
     * Same partial update as updateBookValues, applied to the wishlist table.
     */
    void updateWishlistItem(ContentValues values, int recordId) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.update("wishlist", values, "bookid = ?",
                new String[]{String.valueOf(recordId)});
        db.close();
    }

    /**
     * Deletes the given books and their cover files, and returns the number of rows removed.
     */
    int deleteBooks(ArrayList<Integer> bookIds) {
        int booksDeleted;
        int size = bookIds.size();
        // The ids become strings because the query and delete calls take only String selection
        // arguments.
        String[] selectedItemIds = new String[size];
        for (int i = 0; i < size; i++) {
            selectedItemIds[i] = bookIds.get(i).toString();
        }

        SQLiteDatabase db = this.getWritableDatabase();

        // Cover files are removed before the rows are deleted because their names come from the
        // bookid and bookname of those rows. Only books with a non-empty isbn get a cover file
        // removed. Ids are compared as text on both sides, matching the string arguments. The same
        // one-placeholder-per-id rule applies, so an empty selection fails.
        Cursor cursor = db.query("booklist", new String[]{"bookid", "bookname"}, "isbn != '' AND CAST(bookid AS TEXT) IN (" + new String(new char[selectedItemIds.length - 1]).replace("\0", "?,") + "?)",
                selectedItemIds, null, null, null);

        CoverCache mCoverCache = new CoverCache(context);
        if (cursor.moveToFirst()) {
            do {
                // The cover name is bookid and bookname joined by an underscore, for example
                // 12_Title. The boolean result of File.delete is not checked, so a missing file
                // does not stop the loop.
                mCoverCache.getCoverFile(cursor.getString(cursor.getColumnIndex("bookid"))
                        + "_" + cursor.getString(cursor.getColumnIndex("bookname"))).delete();
            } while (cursor.moveToNext());
        }
        cursor.close();

        booksDeleted = db.delete("booklist", "CAST(bookid AS TEXT) IN (" + new String(new char[selectedItemIds.length - 1]).replace("\0", "?,") + "?)",
                selectedItemIds);
        db.close();

        return booksDeleted;
    }

    /**
     * Lists only books that have an isbn, each as a map with isbn, bookname and bookid, all read
     * as text.
     */
    ArrayList<HashMap<String, String>> getBookIsbnList() {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();

        String selectQuery = "SELECT  isbn, bookname, bookid FROM " + "booklist" + " WHERE isbn != ''";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {

                HashMap<String, String> bookItem = new HashMap<>();
                bookItem.put("isbn", cursor.getString(cursor.getColumnIndex("isbn")));
                bookItem.put("bookname", cursor.getString(cursor.getColumnIndex("bookname")));
                bookItem.put("bookid", cursor.getString(cursor.getColumnIndex("bookid")));
                list.add(bookItem);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return list;
    }

    /**
     * Builds one key per book from bookid plus the hash of bookname, for example id 5 with title A
     * gives 5_65. Renaming a book therefore changes its key even though its id stays the same.
     */
    ArrayList<String> getBookKeys() {
        ArrayList<String> list = new ArrayList<>();

        String selectQuery = "SELECT  bookname, bookid FROM " + "booklist";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                list.add(cursor.getInt(cursor.getColumnIndex("bookid")) + "_" + String.valueOf(cursor.getString(cursor.getColumnIndex("bookname")).hashCode()));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return list;
    }

    /**
     * Same key format as getBookKeys, built from the wishlist table, whose ids are numbered
     * separately from booklist.
     */
    ArrayList<String> getWishlistKeys() {
        ArrayList<String> list = new ArrayList<>();

        String selectQuery = "SELECT  bookname, bookid FROM " + "wishlist";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                list.add(cursor.getInt(cursor.getColumnIndex("bookid")) + "_" + String.valueOf(cursor.getString(cursor.getColumnIndex("bookname")).hashCode()));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return list;
    }

    /**
     * Returns null when no book has this id. The cursor and database are closed on both branches
     * before returning.
     */
    String getBookName(int bookId) {
        String bookname = null;

        String selectQuery = "SELECT  bookname FROM " + "booklist" + " WHERE bookid = " + bookId;

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            bookname = cursor.getString(0);
            cursor.close();
            db.close();
        } else {
            cursor.close();
            db.close();
        }

        return bookname;
    }

    /**
     * cat names the table to read, booklist or wishlist, and is placed into the SQL as written.
     * The label is the id and title joined by an underscore, for example 12_Title, or null when no
     * row matches.
     */
    String getItemLabel(int itemId, String cat) {
        String bookname = null;

        String selectQuery = "SELECT  bookname FROM " + cat + " WHERE bookid = " + itemId;

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            bookname = itemId + "_" + cursor.getString(0);
            cursor.close();
            db.close();
        } else {
            cursor.close();
            db.close();
        }

        return bookname;
    }

    /**
     * Picks the row whose id has the smallest absolute distance from bookId. With ids 3 and 8 and
     * bookId 5, the distances are 2 and 3, so 3 is returned. Equal distances have no tie-break,
     * and an empty table yields 0.
     */
    int getClosestBookId(int bookId) {
        int closestBookId = 0;

        String selectQuery = "SELECT  bookid, abs(bookid - " + bookId + ") AS ID_DIFF FROM booklist ORDER BY ID_DIFF LIMIT 1";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            closestBookId = cursor.getInt(0);
            cursor.close();
            db.close();
        } else {
            cursor.close();
            db.close();
        }

        return closestBookId;
    }

    /**
     * value is a column name inserted into the SQL. Rows whose value is an empty string are left
     * out, so unset fields do not appear as a choice.
     */
    ArrayList<String> getDistinctValues(String value) {
        String selectQuery = "SELECT DISTINCT " + value + " FROM booklist WHERE " + value + " != ''";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        ArrayList<String> list = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                list.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return list;
    }

    /**
     * Builds list rows for one category. For wishlist it reads the wishlist table. For reading,
     * attr 0 keeps books not yet finished (progress below pages), attr 1 keeps finished ones, and
     * any other attr keeps every book with reading 1. Any other cat is used as a booklist column
     * that must equal 1, such as favorite or loaned.
     */
    ArrayList<BookListItem> getListItems(String cat, int attr) {
        ArrayList<BookListItem> list = new ArrayList<>();
        String selectQuery;

        switch (cat) {
            case "wishlist": {
                selectQuery = "SELECT  bookid, bookname, writer, genre, isbn FROM wishlist";
                break;
            }
            case "reading": {
                if (attr == 0) {
                    selectQuery = "SELECT  bookid, bookname, writer, genre, rating, isbn, pages, borrowedby, dateborrowed, duedate, progress FROM " + "booklist"
                            + " WHERE progress < pages AND " + cat + " = " + 1;
                } else if (attr == 1) {
                    selectQuery = "SELECT  bookid, bookname, writer, genre, rating, isbn, pages, borrowedby, dateborrowed, duedate, progress FROM " + "booklist"
                            + " WHERE progress >= pages AND " + cat + " = " + 1;
                } else {
                    selectQuery = "SELECT  bookid, bookname, writer, genre, rating, isbn, pages, borrowedby, dateborrowed, duedate, progress FROM " + "booklist"
                            + " WHERE " + cat + " = " + 1;
                }
                break;
            }
            default: {
                selectQuery = "SELECT  bookid, bookname, writer, genre, rating, isbn, pages, borrowedby, dateborrowed, duedate, progress FROM " + "booklist"
                        + " WHERE " + cat + " = " + 1;
                break;
            }
        }

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                BookListItem book = new BookListItem();
                book.setId(cursor.getInt(cursor.getColumnIndex("bookid")));
                book.setBookName(cursor.getString(cursor.getColumnIndex("bookname")));
                book.setWriter(cursor.getString(cursor.getColumnIndex("writer")));
                book.setGenre(cursor.getString(cursor.getColumnIndex("genre")));
                book.setIsbn(cursor.getString(cursor.getColumnIndex("isbn")));

                // Wishlist queries do not select rating, borrowing or page columns, so those
                // fields are read only for booklist rows.
                if (!cat.equals("wishlist")) {
                    book.setRating(cursor.getInt(cursor.getColumnIndex("rating")));
                    book.setBorrowedBy(cursor.getString(cursor.getColumnIndex("borrowedby")));
                    book.setDateBorrowed(cursor.getString(cursor.getColumnIndex("dateborrowed")));
                    book.setDueDate(cursor.getString(cursor.getColumnIndex("duedate")));
                    // Integer percentage of pages read. For example, 37 of 120 pages gives
                    // 3700/120 = 30. Pages 0 leaves it at 0 to avoid dividing by zero, and
                    // progress past the page count, such as 150 of 120 giving 125, is capped at
                    // 100.
                    int ppercent = 0;
                    if (cursor.getInt(cursor.getColumnIndex("pages")) > 0) {
                        ppercent = (100 * cursor.getInt(cursor.getColumnIndex("progress"))) / cursor.getInt(cursor.getColumnIndex("pages"));
                    }
                    if (ppercent > 100) {
                        ppercent = 100;
                    }
                    book.setProgressPercent(ppercent);
                }

                list.add(book);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return list;
    }

    /**
     * With attr set to wishlist, returns that item's title, writer, genre and isbn. Otherwise attr
     * must be a booklist column; it is selected along with bookname, rating, progress, pages and
     * comment. All values are read with getString, so numbers come back as text. No matching row
     * yields an empty map.
     */
    HashMap<String, String> getBookDetails(int bookId, String attr) {
        HashMap<String, String> item = new HashMap<>();

        String selectQuery;
        if (attr.equals("wishlist")) {
            selectQuery = "SELECT  bookname, writer, genre, isbn FROM wishlist WHERE bookid = " + bookId;
        } else {
            selectQuery = "SELECT  bookname, rating, progress, pages, comment, " + attr + " FROM " + "booklist" + " WHERE bookid = " + bookId;
        }

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            item.put("bookname", cursor.getString(cursor.getColumnIndex("bookname")));

            if (attr.equals("wishlist")) {
                item.put("writer", cursor.getString(cursor.getColumnIndex("writer")));
                item.put("genre", cursor.getString(cursor.getColumnIndex("genre")));
                item.put("isbn", cursor.getString(cursor.getColumnIndex("isbn")));
            } else {
                item.put("rating", cursor.getString(cursor.getColumnIndex("rating")));
                item.put("progress", cursor.getString(cursor.getColumnIndex("progress")));
                item.put("pages", cursor.getString(cursor.getColumnIndex("pages")));
                item.put("comment", cursor.getString(cursor.getColumnIndex("comment")));
                item.put(attr, cursor.getString(cursor.getColumnIndex(attr)));
            }
        }

        cursor.close();
        db.close();

        return item;
    }

    /**
     * Finds other books that look like the same book: a different bookid, a non-empty isbn, and
     * either the same isbn or a title equal under NOCASE. Passing an empty isbn can never match,
     * because the candidate's own isbn must be non-empty, so only the title test remains. Books
     * stored without an isbn are never reported.
     */
    ArrayList<Shelf> findDuplicateBooks(String bookname, String isbn, int bookid) {

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query("booklist", new String[]{"bookid", "isbn", "bookname", "writer"}, "isbn != ? AND bookid != " + bookid + " AND (isbn = ? OR bookname = ? COLLATE NOCASE)", new String[]{"", isbn, bookname}, null, null, null);

        ArrayList<Shelf> shelfitems = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                Shelf shelfitem = new Shelf();
                shelfitem.setId(cursor.getInt(cursor.getColumnIndex("bookid")));
                shelfitem.setCode(cursor.getString(cursor.getColumnIndex("isbn")));
                shelfitem.setName(cursor.getString(cursor.getColumnIndex("bookname")));
                shelfitem.setDescription(cursor.getString(cursor.getColumnIndex("writer")));

                shelfitems.add(shelfitem);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return shelfitems;
    }

    /**
     * Unlike getDistinctValues, this keeps empty strings and returns an array. The column is found
     * by its name, so the argument must be a plain column name that matches the result column.
     */
    String[] getDistinctColumn(String column) {

        String selectQuery = "SELECT DISTINCT " + column + " FROM booklist";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        ArrayList<String> list = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                list.add(cursor.getString(cursor.getColumnIndex(column)));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return list.toArray(new String[list.size()]);
    }
}
