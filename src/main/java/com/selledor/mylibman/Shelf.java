/*
 * Plain holder for one shelf's id, name, description, count and code, with a getter and setter per
 * field and no checks. Fields start as 0 or empty strings until set, and count is only stored.
 */
package com.selledor.mylibman;

class Shelf {
    private int id = 0;
    private String name = "";
    private String description = "";
    private int count = 0;
    private String code = "";
    
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }
    
    public int getCount() {
        return count;
    }
    
    public String getCode() {
        return code;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public void setCount(int count) {
        this.count = count;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
