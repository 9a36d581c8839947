/*
 * Holds one book record built from an online search reply. Text fields start as empty strings and
 * numbers as zero, so a field that was never set reads as empty or zero instead of null.
 * BookSearch fills a record through the setters in a fixed order, and a missing value in the reply
 * leaves that field and all later ones at these defaults.
 */
package com.selledor.mylibman;

class BookInfo {

	/**
	 * The service the record came from; BookSearch sets "Google Books" or "Open Library".
	 */
	private String source="";
	private String title="";
	/**
	 * A comma-separated list, as authors is for the Google Books and Open Library search paths.
	 */
	private String categories ="";
	private String language="";
	private String authors="";
	private String publisher ="";
	private String thumbnailUrl="";
	/**
	 * A URL that returns this book's single-record reply: a Google Books self link or an Open
	 * Library bibkeys query by edition key.
	 */
	private String apiUrl="";
	private String previewLink = "";
	/**
	 * Only the year part of the publication date; zero when unknown.
	 */
	private int publishYear=0;
	private int pageCount=0;
	private String isbn="";
	private String description="";
	/**
	 * This and ratingsCount are filled only by detailed Google Books lookups.
	 */
	private float rating =0;
	private int ratingsCount=0;
	
	
	public String getSource() {
		return source;
	}
	public String getTitle() {
		return title;
	}
	public String getCategories() {
		return categories;
	}
	public String getLanguage() {
		return language;
	}
	public String getAuthors() {
		return authors;
	}
	public String getPublisher() {
		return publisher;
	}
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	public int getPublishYear() {
		return publishYear;
	}
	public int getPageCount() {
		return pageCount;
	}
	public String getIsbn() {
		return isbn;
	}
	public String getApiUrl() {
		return apiUrl;
	}
	public String getPreviewLink() {
		return previewLink;
	}
	public String getDescription() {
		return description;
	}
	public int getRatingsCount() {
		return ratingsCount;
	}
	public float getRating(){
		return rating;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setCategories(String categories) {
		this.categories = categories;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public void setAuthors(String authors) {
		this.authors = authors;
	}
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
	public void setPublishYear(int publishYear) {
		this.publishYear = publishYear;
	}
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}
	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}
	public void setPreviewLink(String previewLink) {
		this.previewLink = previewLink;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setRatingsCount(int ratingsCount) {
		this.ratingsCount = ratingsCount;
	}
	public void setRating(float rating) {
		this.rating = rating;
	}
	

}
