/*
 * Runs RenameCriteriaResolver over files created in a temporary folder and compares the names it
 * produces with fixed expectations. Each test builds criteria with c(), which sorts its arguments
 * into integer, string and boolean parameters by their Java type, creates files of chosen size and
 * modification time with file() or jpegWithExifDate(), and passes them to names() or one(). Those
 * build a resolver, collect each result's name with its extension, and fail if the resolver
 * reports an error. Several tests pass more than one criterion to see how their effects combine.
 */
package com.galviro.bulkrenamewizard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The rules of RenameCriteriaResolver on real files, through the File[] constructor that both the
 * preview and RenameService use.
 */
@RunWith(RobolectricTestRunner.class)
public class RenameCriteriaResolverTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so file names can repeat
     * across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A criterion: Integer params go to the ints, String to the strings, Boolean to the booleans. */
    static RenameCriteriaModel c(int type, Object... params) {
        // Each kind keeps its own order, so c(1025, 2012, 2, "-", false) gives ints {2012, 2},
        // strings {"-"} and booleans {false}.
        RenameCriteriaModel m = new RenameCriteriaModel(type);
        List<Integer> ints = new ArrayList<>();
        List<String> strs = new ArrayList<>();
        List<Boolean> bools = new ArrayList<>();
        for (Object p : params) {
            // Anything that is neither Integer nor Boolean is cast to String, so passing a Long
            // throws ClassCastException.
            if (p instanceof Integer) ints.add((Integer) p);
            else if (p instanceof Boolean) bools.add((Boolean) p);
            else strs.add((String) p);
        }
        m.setIntegers(ints);
        m.setStrings(strs);
        m.setBooleans(bools);
        return m;
    }

    /**
     * Writes size zero bytes so the length is exactly size; parent folders are made first so names
     * like "album/photo.jpg" land in a subfolder.
     */
    File file(String name, int size, long modified) throws IOException {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        // Set after the stream closes, since writing afterwards would move the time again.
        f.setLastModified(modified);
        return f;
    }

    /**
     * Returns one name per input file in the resolver's output order, which a sort criterion
     * changes.
     */
    static List<String> names(File[] files, RenameCriteriaModel... criteria) {
        RenameCriteriaResolver resolver =
                new RenameCriteriaResolver(new ArrayList<>(Arrays.asList(criteria)), files);
        List<String> names = new ArrayList<>();
        for (FileModel m : resolver.getRenamedStrings()) names.add(m.getName(true));
        // Fails the test if the resolver flagged an error, even when the names look right.
        assertFalse(resolver.hasError());
        return names;
    }

    String one(File f, RenameCriteriaModel... criteria) {
        return names(new File[] { f }, criteria).get(0);
    }

    @Test
    public void caseRemoveReplaceNewNameRegexAndExtension() throws IOException {
        File f = file("hello wORLD.Txt", 1, 0);
        assertEquals("hello world.Txt", one(f, c(1021)));
        assertEquals("HELLO WORLD.Txt", one(f, c(1020)));
        // Only the first letter is raised; "wORLD" keeps its mixed case.
        assertEquals("Hello WORLD.Txt", one(f, c(1032)));
        assertEquals(".Txt", one(f, c(1022, 2033, "", "", true)));
        // The boolean decides case: true removes only lowercase "l", false also removes the "L" in
        // "wORLD"; the replace type 1023 follows the same rule for "o".
        assertEquals("heo wORLD.Txt", one(f, c(1022, 2034, "l", "", true)));
        assertEquals("heo wORD.Txt", one(f, c(1022, 2034, "l", "", false)));
        assertEquals("hell$ wORLD.Txt", one(f, c(1023, "o", "$", true)));
        assertEquals("hell$ w$RLD.Txt", one(f, c(1023, "o", "$", false)));
        assertEquals("new.Txt", one(f, c(1024, "new")));
        // The pattern matches the base name only, so "$2_$1" swaps the two words and ".Txt" stays.
        assertEquals("wORLD_hello.Txt", one(f, c(1028, "(\\w+) (\\w+)", "$2_$1")));
        // The extension type changes only ".Txt": 1020 raises it, 1021 lowers it, 1024 replaces it
        // with the string, and an empty string drops the dot too.
        assertEquals("hello wORLD.TXT", one(f, c(1030, 1020, "")));
        assertEquals("hello wORLD.txt", one(f, c(1030, 1021, "")));
        assertEquals("hello wORLD.md", one(f, c(1030, 1024, ".md")));
        assertEquals("hello wORLD", one(f, c(1030, 1024, "")));
        // A disabled criterion is skipped; the others still run in list order.
        RenameCriteriaModel disabled = c(1024, "new");
        disabled.setEnabled(false);
        assertEquals("HELLO WORLD.Txt", one(f, disabled, c(1020)));
    }

    @Test
    public void insertPositionsParentSizeAndRandom() throws IOException {
        File f = file("album/photo.jpg", 1536, 0);
        // 2010 and 2011 insert before and after the base name and ignore the -1 position.
        assertEquals("-photo.jpg", one(f, c(1025, 2010, -1, "-", false)));
        assertEquals("photo-.jpg", one(f, c(1025, 2011, -1, "-", false)));
        // With 2012 the integer counts from the start when the boolean is false and from the end
        // when true; 9 lies past "photo" and clamps to the far side, and 0 means the start or the
        // end likewise.
        assertEquals("ph-oto.jpg", one(f, c(1025, 2012, 2, "-", false)));
        assertEquals("pho-to.jpg", one(f, c(1025, 2012, 2, "-", true)));
        assertEquals("photo-.jpg", one(f, c(1025, 2012, 9, "-", false)));
        assertEquals("-photo.jpg", one(f, c(1025, 2012, 9, "-", true)));
        assertEquals("-photo.jpg", one(f, c(1025, 2012, 0, "-", false)));
        assertEquals("photo-.jpg", one(f, c(1025, 2012, 0, "-", true)));

        // The parent folder "album" goes first; position 5 then falls right after its five
        // letters, showing the second criterion sees the first one's output.
        assertEquals("album_photo.jpg", one(f, c(1029, 2010, -1, false), c(1025, 2012, 5, "_", false)));

        // From 1536 bytes the four cases give 1.5KB, 1,536Bytes, 1.5 with the unit text turned off
        // by the first boolean, and 0MB; trailing zeros do not show, and about 0.0015 MB rounds to
        // 0 at one place.
        assertEquals("photo1.5KB.jpg", one(f, c(1031, 0, 2, 2011, -1, true, false)));
        assertEquals("photo1,536Bytes.jpg", one(f, c(1031, 1, 0, 2011, -1, true, false)));
        assertEquals("photo1.5.jpg", one(f, c(1031, 2, 3, 2011, -1, false, false)));
        assertEquals("photo0MB.jpg", one(f, c(1031, 3, 1, 2011, -1, true, false)));

        File[] two = { f, file("album/photo2.jpg", 1, 0) };
        String[] kinds = { "[a-z]{4}", "[a-zA-Z]{4}", "[0-9]{4}", "[a-zA-Z0-9]{4}" };
        for (int kind = 0; kind < 4; kind++) {
            // The empty new name leaves only the random text; kinds 0 to 3 give lowercase letters,
            // mixed-case letters, digits, and letters with digits, 4 long as the second integer
            // asks.
            List<String> out = names(two, c(1024, ""), c(1033, kind, 4, 2010, -1, true, false));
            assertTrue(out.get(0), out.get(0).matches(kinds[kind] + "\\.jpg"));
        }
        // New per file or one value for all: many runs, so equal values by chance do not count.
        boolean differed = false;
        for (int i = 0; i < 20; i++) {
            // The regex strips "photo" or "photo2" so only the random part remains; with the first
            // boolean true each file gets its own value, which should differ in at least one of 20
            // rounds.
            List<String> each = names(two, c(1033, 0, 5, 2011, -1, true, false), c(1028, "photo2?", ""));
            differed |= !each.get(0).equals(each.get(1));
            // With false both files share one value, so the second name clashes and gets the "
            // (1)" counter.
            List<String> same = names(two, c(1033, 0, 5, 2011, -1, false, false), c(1028, "photo2?", ""));
            assertEquals(same.get(0).replace(".jpg", " (1).jpg"), same.get(1));
        }
        assertTrue(differed);
    }

    @Test
    public void numbersStartPaddingAndSteps() throws IOException {
        File[] files = { file("a.txt", 1, 0), file("b.txt", 1, 0), file("c.txt", 1, 0) };
        // With no sort criterion the output follows input order; a -1 step mode gives every file
        // 7, padded to three digits.
        assertEquals("[a007.txt, b007.txt, c007.txt]",
                names(files, c(1026, 7, 3, -1, -1, 2011, -1, false)).toString());
        // 2040 with 2 counts up by two: 7, 9, 11; 2041 with 1 counts down from 10: 10, 09, 08.
        assertEquals("[a007.txt, b009.txt, c011.txt]",
                names(files, c(1026, 7, 3, 2040, 2, 2011, -1, false)).toString());
        assertEquals("[10a.txt, 09b.txt, 08c.txt]",
                names(files, c(1026, 10, 2, 2041, 1, 2010, -1, false)).toString());
        assertEquals("[a1.txt, b1.txt, c1.txt]",
                names(files, c(1026, 1, 1, -1, -1, 2012, 0, true)).toString());
        File f = file("abcd.txt", 1, 0);
        // Numbers use the same positions as inserts: 2 from the start gives "ab5cd", 1 from the
        // end gives "abc5d".
        assertEquals("ab5cd.txt", one(f, c(1026, 5, 1, -1, -1, 2012, 2, false)));
        assertEquals("abc5d.txt", one(f, c(1026, 5, 1, -1, -1, 2012, 1, true)));
    }

    /** A JPEG holding only an EXIF block whose Exif IFD has DateTimeOriginal, as cameras write it. */
    File jpegWithExifDate(String name, String date, long modified) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(78);
        // The APP1 length 72 counts its own 2 bytes, the 6-byte "Exif\0\0", 44 bytes of TIFF data
        // and the 20-byte date.
        b.putShort((short) 0xFFD8).putShort((short) 0xFFE1).putShort((short) 72).put("Exif\0\0".getBytes());
        // Big-endian TIFF header with the first IFD at offset 8; all later offsets count from the
        // "MM".
        b.put("MM".getBytes()).putShort((short) 42).putInt(8);
        // One entry pointing to the Exif IFD at 26 = 8 + 2 + 12 + 4; the trailing 0 ends the IFD
        // chain.
        b.putShort((short) 1).putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(26).putInt(0);
        // One ASCII entry of count 20 whose text sits at 44 = 26 + 18.
        b.putShort((short) 1).putShort((short) 0x9003).putShort((short) 2).putInt(20).putInt(44).putInt(0);
        // The date must be 19 characters so that, with its terminating zero, it fills the declared
        // 20 bytes and the 78-byte buffer; a longer one throws BufferOverflowException.
        b.put((date + "\0").getBytes()).putShort((short) 0xFFD9);
        File f = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void datetimeSourcesFallbackAndFormats() throws Exception {
        long modified = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2021-02-03 12:00").getTime();
        File jpg = jpegWithExifDate("img.jpg", "2019:05:04 10:20:30", modified);
        File txt = file("doc.txt", 1, modified);
        // Sources: EXIF with and without the file-date fallback, the file date, the system date.
        assertEquals("img04-05-2019.jpg", one(jpg, c(1027, 2022, 2011, -1, 2030, "", false, true)));
        assertEquals("img04-05-2019.jpg", one(jpg, c(1027, 2022, 2011, -1, 2030, "", false, false)));
        assertEquals("doc03-02-2021.txt", one(txt, c(1027, 2022, 2011, -1, 2030, "", false, true)));
        assertEquals("doc.txt", one(txt, c(1027, 2022, 2011, -1, 2030, "", false, false)));
        // 2021 takes the file date even for the JPEG, and 2031 writes it year first.
        assertEquals("2021-02-03img.jpg", one(jpg, c(1027, 2021, 2010, -1, 2031, "", false, true)));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // 2020 takes the current date, so the expectation is formatted when the test runs.
        assertEquals("d" + today + "oc.txt", one(txt, c(1027, 2020, 2012, 1, 2031, "", false, true)));
        // 2032 formats with the given pattern, 20190504_1020; counted 1 from the end, it lands
        // before the final "g".
        assertEquals("im20190504_1020g.jpg", one(jpg, c(1027, 2022, 2012, 1, 2032, "yyyyMMdd_HHmm", true, true)));
    }

    @Test
    public void sortsDecideWhichFileGetsWhichNumber() throws IOException {
        // Sizes, times and name lengths all differ, so each sort has one answer; by size
        // ascending: aaa (1 byte), cccc (2), b (3), dd (4).
        File[] files = { file("cccc.txt", 2, 3000000), file("dd.txt", 4, 1000000),
                file("b.txt", 3, 4000000), file("aaa.txt", 1, 2000000) };
        String[] expected = {
                "[1aaa, 2b, 3cccc, 4dd]", "[1dd, 2cccc, 3b, 4aaa]",   // 1012, 1013 name
                "[1b, 2dd, 3aaa, 4cccc]", "[1cccc, 2aaa, 3dd, 4b]",   // 1014, 1015 name length
                "[1dd, 2aaa, 3cccc, 4b]", "[1b, 2cccc, 3aaa, 4dd]",   // 1010, 1011 modified
                "[1aaa, 2cccc, 3b, 4dd]", "[1dd, 2b, 3cccc, 4aaa]" }; // 1016, 1017 size
        int[] sorts = { 1012, 1013, 1014, 1015, 1010, 1011, 1016, 1017 };
        for (int i = 0; i < sorts.length; i++) {
            // After sorting, the files are numbered 1 to 4 at the start, and the empty extension
            // drops ".txt" so only number and base name show.
            assertEquals(expected[i], names(files, c(sorts[i]), c(1026, 1, 1, 2040, 1, 2010, -1, false),
                    c(1030, 1024, "")).toString());
        }
    }

    @Test
    public void sameNamesGetACounter() throws IOException {
        File[] files = { file("a.txt", 1, 0), file("b.txt", 1, 0), file("c.TXT", 1, 0), file("d.md", 1, 0) };
        // Clashes get " (1)" and " (2)" in order; c.TXT clashes with X.txt despite its extension's
        // case, while d.md keeps plain X.
        assertEquals("[X.txt, X (1).txt, X (2).TXT, X.md]", names(files, c(1024, "X")).toString());
    }
}
