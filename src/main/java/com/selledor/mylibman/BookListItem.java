/*
 * Plain data holder that a caller fills through the setters and the list cards read back through
 * the getters. It keeps no rules of its own: any value a setter gets, null included, is what the
 * getter returns.
 */
package com.selledor.mylibman;

/**
 * A row of BookDatabase.getListItems: the fields the list cards show.
 */
class BookListItem {
    /**
     * Defaults mean a field the row never sets reads as 0 or an empty string rather than null. An
     * id of 0 is also the value ActivityMain.currentId uses for no book.
     */
    private int id = 0;
    private String bookName = "";
    private String writer = "";
    private String genre = "";
    private String isbn = "";
    private int rating = 0;
    private String borrowedBy = "";
    private String dateBorrowed = "";
    private String dueDate = "";
    /**
     * Stored as given: nothing here clamps it to 0..100, so the card code must cope with any int.
     */
    private int progressPercent = 0;

    public int getId() {
        return id;
    }

    public String getBookName() {
        return bookName;
    }

    public String getWriter() {
        return writer;
    }

    public String getGenre() {
        return genre;
    }

    public String getIsbn() {
        return isbn;
    }

    public int getRating() {
        return rating;
    }

    public String getBorrowedBy() {
        return borrowedBy;
    }

    public String getDateBorrowed() {
        return dateBorrowed;
    }

    public String getDueDate() {
        return dueDate;
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setWriter(String writer) {
        this.writer = writer;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    /**
     * Not range-checked either; the card decides what a rating outside its scale looks like.
     */
    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setBorrowedBy(String borrowedBy) {
        this.borrowedBy = borrowedBy;
    }

    public void setDateBorrowed(String dateBorrowed) {
        this.dateBorrowed = dateBorrowed;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setProgressPercent(int progressPercent) {
        this.progressPercent = progressPercent;
    }
}
