/*
 * Calls BookDatabase and CoverCache directly, with no screen. Each test seeds rows through
 * LibrarySupport.addBook, which opens and closes its own BookDatabase, and then opens a fresh one
 * to query. The assertions use literal ids from 1 upward, so they rely on each test starting with
 * an empty table. The neighbour helper wraps both lookup variants, so one table of assertions
 * covers plain and title-filtered navigation.
 */
package com.selledor.mylibman;

import static com.selledor.mylibman.LibrarySupport.addBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules My library, add/edit and find books rest on: neighbour lookup, the duplicate query,
 * batch update and delete by id lists, and the cover file of a key.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    /**
     * Uses the title-filtered lookup only when a title is given, closes the database and returns
     * the id of the book found. The assertions below read id 0 as no match.
     */
    private static int neighbour(int id, int direction, String title) {
        BookDatabase db = LibrarySupport.db();
        Book book = title == null ? db.getNeighbourBook(id, direction) : db.getNeighbourBookByTitle(id, direction, title);
        db.close();
        return book.getId();
    }

    @Test
    public void neighbourLookupWithAndWithoutATitleFilter() {
        addBook("bookname", "Emma");
        addBook("bookname", "Pride and Prejudice");
        addBook("bookname", "Persuasion");
        addBook("bookname", "Prejudice Revisited");

        // Without a filter, the assertions expect direction 0 to give the next higher id, 1 the
        // next lower and 2 the same id. Moving forward from 4, the last id, gives 0, while moving
        // backward from 0 gives 4.
        assertEquals(2, neighbour(1, 0, null));
        assertEquals(1, neighbour(2, 1, null));
        assertEquals(0, neighbour(4, 0, null));
        assertEquals(4, neighbour(0, 1, null));
        assertEquals(3, neighbour(3, 2, null));

        // The title match ignores case and can fall anywhere in the title. From 0 forward,
        // prejudice first hits id 2 and then id 4, and backward from 4 it hits 2. A title with no
        // match gives 0. Direction 2 returns the given id only when that book matches, so id 3
        // passes for pers but gives 0 for prejudice.
        assertEquals(2, neighbour(0, 0, "PREJUDICE"));
        assertEquals(4, neighbour(2, 0, "prejudice"));
        assertEquals(2, neighbour(4, 1, "prejudice"));
        assertEquals(4, neighbour(0, 1, "prejudice"));
        assertEquals(0, neighbour(0, 0, "Dune"));
        assertEquals(3, neighbour(3, 2, "pers"));
        assertEquals(0, neighbour(3, 2, "prejudice"));
    }

    @Test
    public void duplicateQueryMatchesIsbnOrNameButNotTheBookItselfNorBooksWithoutIsbn() {
        int emma = addBook("bookname", "Emma", "writer", "Jane Austen", "isbn", "111");
        addBook("bookname", "Persuasion", "isbn", "");
        BookDatabase db = LibrarySupport.db();
        // The name match ignores case, so EMMA finds Emma. Each hit is a Shelf whose description
        // holds the writer and whose code holds the ISBN.
        ArrayList<Shelf> byName = db.findDuplicateBooks("EMMA", "", 0);
        assertEquals(1, byName.size());
        assertEquals("Jane Austen", byName.get(0).getDescription());
        assertEquals("111", byName.get(0).getCode());
        // A matching ISBN is enough even under another name. Passing the book's own id as the last
        // argument leaves that book out, so the same query then finds nothing.
        assertEquals(1, db.findDuplicateBooks("Other", "111", 0).size());
        assertEquals(0, db.findDuplicateBooks("Emma", "111", emma).size());
        // Persuasion was stored with an empty ISBN, and the query finds nothing although the name
        // matches, so a book without an ISBN is not reported.
        assertEquals(0, db.findDuplicateBooks("Persuasion", "", 0).size());
        db.close();
    }

    @Test
    public void batchUpdateAndDeleteActOnTheListedIdsOnly() {
        addBook("bookname", "A", "isbn", "1");
        addBook("bookname", "B", "isbn", "2");
        addBook("bookname", "C");
        // The cover of book 1 is looked up by its key (id, underscore, name) before the delete, so
        // the test can later check that the file went with the row.
        File coverA = new CoverCache(RuntimeEnvironment.getApplication()).getCoverFile("1_A");
        BookDatabase db = LibrarySupport.db();
        ContentValues values = new ContentValues();
        values.put("genre", "Poetry");
        // Only ids 1 and 3 get the genre, and the return value is the count of rows changed. Book
        // 2 reads back an empty genre, not null, for a book added without one.
        assertEquals(2, db.updateBooks(values, new String[]{"1", "3"}));
        assertEquals("Poetry", LibrarySupport.book(1).getGenre());
        assertEquals("", LibrarySupport.book(2).getGenre());
        assertEquals("Poetry", LibrarySupport.book(3).getGenre());

        try {
            // The cover is created just before the delete, and createNewFile must return true, so
            // no such file existed yet.
            assertTrue(coverA.createNewFile());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Deleting ids 1 and 3 returns 2 and also removes book 1's cover file. getClosestBookId
        // from the deleted id 3 then gives 2, the only book left.
        assertEquals(2, db.deleteBooks(new ArrayList<>(Arrays.asList(1, 3))));
        assertFalse(coverA.exists());
        assertEquals(1, db.countBooks());
        assertEquals(2, db.getClosestBookId(3));
        db.close();
    }

    @Test
    public void coverFileOfAKeyIsTheIdAndTheHashOfTheName() {
        CoverCache cache = new CoverCache(RuntimeEnvironment.getApplication());
        File file = cache.getCoverFile("12_Dune_Messiah");
        // The name keeps the part of the key up to the first underscore and replaces the rest with
        // its String.hashCode. The file sits directly in the cache path.
        assertEquals("12_" + "Dune_Messiah".hashCode(), file.getName());
        assertEquals(cache.getCachePath(), file.getParent());
    }
}
