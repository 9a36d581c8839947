/*
 * Holds one book's details as plain fields with a getter and setter for each, and can be filled
 * from a map of text values with lowercase keys. The map constructor copies only the keys that are
 * present, so any missing key keeps the field's default. Numeric values pass through lenient
 * parsers that turn unreadable text into 0 or 0.0 instead of throwing. Fields start as empty
 * strings or zeros, except borrowedBy, which starts as "NONE".
 */
package com.selledor.mylibman;

import java.util.HashMap;

class Book {
    /**
     * Stays 0 unless setId is called or the map holds a "bookid" key.
     */
    private int id = 0;
    private String libraryId = "";
    private String bookName = "";
    private String printName = "";
    private String genre = "";
    private String language = "";
    private String writer = "";
    private String translator = "";
    private int rating = 0;
    private String publisher = "";
    private int yearPublished = 0;
    private double price = 0.0;
    private String datePurchased = "";
    private int pages = 0;
    /**
     * This is the only string field whose default is not empty. A Book built from a map without a
     * "borrowedby" key therefore reports "NONE".
     */
    private String borrowedBy = "NONE";
    private String dateBorrowed = "";
    private String shelfNo = "";
    private String comment = "";
    private String isbn = "";
    /**
     * favorite, reading, progress and loaned are plain ints. From a map they come through
     * parseInt, so "1" gives 1, while "yes" or "" gives 0.
     */
    private int favorite = 0;
    private int reading = 0;
    private int progress = 0;
    private String dueDate = "";
    private int loaned = 0;

    /**
     * Leaves every field at its declared default.
     */
    Book() {

    }

    /**
     * Each key is tested with containsKey, so a key that is present with a null value still runs
     * its setter. Such a key stores null in a string field, while the numeric parsers turn it into
     * 0.
     */
    Book(HashMap<String, String> hashedStringMap) {
        // Map keys do not all match field names ("bookid" sets id, "libid" sets libraryId). A new
        // field needs its own line here to be read from a map.
        if (hashedStringMap.containsKey("bookid")) setId(parseInt(hashedStringMap.get("bookid")));
        if (hashedStringMap.containsKey("libid")) setLibraryId(hashedStringMap.get("libid"));
        if (hashedStringMap.containsKey("bookname")) setBookName(hashedStringMap.get("bookname"));
        if (hashedStringMap.containsKey("printname")) setPrintName(hashedStringMap.get("printname"));
        if (hashedStringMap.containsKey("genre")) setGenre(hashedStringMap.get("genre"));
        if (hashedStringMap.containsKey("language")) setLanguage(hashedStringMap.get("language"));
        if (hashedStringMap.containsKey("writer")) setWriter(hashedStringMap.get("writer"));
        if (hashedStringMap.containsKey("translator")) setTranslator(hashedStringMap.get("translator"));
        if (hashedStringMap.containsKey("rating")) setRating(parseInt(hashedStringMap.get("rating")));
        if (hashedStringMap.containsKey("publisher")) setPublisher(hashedStringMap.get("publisher"));
        if (hashedStringMap.containsKey("yearpublished")) setYearPublished(parseInt(hashedStringMap.get("yearpublished")));
        // Double.parseDouble reads "12.50" as 12.5, but "12,50" fails and gives 0.0.
        if (hashedStringMap.containsKey("price")) setPrice(parseDouble(hashedStringMap.get("price")));
        if (hashedStringMap.containsKey("datepurchased")) setDatePurchased(hashedStringMap.get("datepurchased"));
        if (hashedStringMap.containsKey("pages")) setPages(parseInt(hashedStringMap.get("pages")));
        if (hashedStringMap.containsKey("loaned")) setLoaned(parseInt(hashedStringMap.get("loaned")));
        if (hashedStringMap.containsKey("borrowedby")) setBorrowedBy(hashedStringMap.get("borrowedby"));
        if (hashedStringMap.containsKey("dateborrowed")) setDateBorrowed(hashedStringMap.get("dateborrowed"));
        if (hashedStringMap.containsKey("shelfno")) setShelfNo(hashedStringMap.get("shelfno"));
        if (hashedStringMap.containsKey("comment")) setComment(hashedStringMap.get("comment"));
        if (hashedStringMap.containsKey("isbn")) setIsbn(hashedStringMap.get("isbn"));
        if (hashedStringMap.containsKey("favorite")) setFavorite(parseInt(hashedStringMap.get("favorite")));
        if (hashedStringMap.containsKey("reading")) setReading(parseInt(hashedStringMap.get("reading")));
        if (hashedStringMap.containsKey("progress")) setProgress(parseInt(hashedStringMap.get("progress")));
        if (hashedStringMap.containsKey("duedate")) setDueDate(hashedStringMap.get("duedate"));
    }

    /**
     * Integer.parseInt does not trim or round. " 5", "3.5", "" and "3000000000" (beyond int range)
     * all throw, and the catch turns each into 0, as it does for null. So a stored 0 cannot be
     * told apart from bad input.
     */
    private int parseInt(String input) {
        int returnValue = 0;
        try {
            returnValue = Integer.parseInt(input);
        } catch (Exception ex) {
        }
        return returnValue;
    }

    /**
     * Double.parseDouble trims spaces and accepts forms like "1e3" (giving 1000.0). Empty text or
     * null throws, which becomes 0.0 here.
     */
    private double parseDouble(String input) {
        double returnValue = 0.0;
        try {
            returnValue = Double.parseDouble(input);
        } catch (Exception ex) {
        }
        return returnValue;
    }

    public int getId() {
        return id;
    }

    public String getLibraryId() {
        return libraryId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getPrintName() {
        return printName;
    }

    public String getGenre() {
        return genre;
    }

    public String getLanguage() {
        return language;
    }

    public String getWriter() {
        return writer;
    }

    public String getTranslator() {
        return translator;
    }

    public int getRating() {
        return rating;
    }

    public String getPublisher() {
        return publisher;
    }

    public int getYearPublished() {
        return yearPublished;
    }

    public double getPrice() {
        return price;
    }

    public String getDatePurchased() {
        return datePurchased;
    }

    public int getPages() {
        return pages;
    }

    public int getLoaned() {
        return loaned;
    }

    public String getBorrowedBy() {
        return borrowedBy;
    }

    public String getDateBorrowed() {
        return dateBorrowed;
    }

    public String getShelfNo() {
        return shelfNo;
    }

    public String getComment() {
        return comment;
    }

    public String getIsbn() {
        return isbn;
    }

    public int getFavorite() {
        return  favorite;
    }

    public int getReading() {
        return  reading;
    }

    public int getProgress() {
        return progress;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLibraryId(String libraryId) {
        this.libraryId = libraryId;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setPrintName(String printName) {
        this.printName = printName;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setWriter(String writer) {
        this.writer = writer;
    }

    public void setTranslator(String translator) {
        this.translator = translator;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setYearPublished(int yearPublished) {
        this.yearPublished = yearPublished;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setDatePurchased(String datePurchased) {
        this.datePurchased = datePurchased;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public void setLoaned(int loaned) {
        this.loaned = loaned;
    }

    /**
     * No check is made here, so any string, including null or "", replaces the "NONE" default.
     */
    public void setBorrowedBy(String borrowedBy) {
        this.borrowedBy = borrowedBy;
    }

    public void setDateBorrowed(String dateBorrowed) {
        this.dateBorrowed = dateBorrowed;
    }

    public void setShelfNo(String shelfNo) {
        this.shelfNo = shelfNo;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public void setReading(int reading) {
        this.reading = reading;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }
}
