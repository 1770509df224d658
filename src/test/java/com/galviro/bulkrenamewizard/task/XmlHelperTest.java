/*
 * Checks that rename criteria written to XML by one XmlHelper and read back by a fresh one come
 * out equal, field by field and in the same order. Criteria are built by a small helper, placed in
 * a RenameTaskModel whose bundle the writer saves in a temporary folder, and the file the writer
 * names is then parsed by a separate reader instance.
 */
package com.galviro.bulkrenamewizard.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.galviro.bulkrenamewizard.util.RenameCriteriaModel;
import com.galviro.bulkrenamewizard.util.RenameTaskModel;
import com.galviro.bulkrenamewizard.util.XmlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies a working android.os.Bundle, which RenameTaskModel is built on.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The booleans are always set, to an empty array when none are passed, while a null ints or
     * strs leaves that part as the constructor made it, so both sides of the comparison hold the
     * same defaults.
     */
    private static RenameCriteriaModel criterion(int type, int[] ints, String[] strs, boolean... bools) {
        RenameCriteriaModel model = new RenameCriteriaModel(type);
        if (ints != null) model.setIntegers(ints);
        if (strs != null) model.setStrings(strs);
        model.setBooleans(bools);
        return model;
    }

    @Test
    public void everyCriterionTypeSurvivesWriteAndRead() {
        ArrayList<RenameCriteriaModel> criteria = new ArrayList<>();
        // These eleven types get no parameters, so only their type and enabled flag are exercised.
        for (int type = 1010; type <= 1017; type++) criteria.add(criterion(type, null, null));
        criteria.add(criterion(1020, null, null));
        criteria.add(criterion(1021, null, null));
        criteria.add(criterion(1032, null, null));
        // Empty strings inside an array must come back as empty entries rather than being dropped,
        // or the array lengths differ.
        criteria.add(criterion(1022, new int[] {2034}, new String[] {"a b", ""}, true));
        criteria.add(criterion(1023, null, new String[] {"find", ""}, false));
        criteria.add(criterion(1024, null, new String[] {"New name"}));
        // Mixes XML-special characters, percent, plus, a space and a non-ASCII letter, so escaping
        // and encoding must round-trip all of them.
        criteria.add(criterion(1025, new int[] {2012, 3}, new String[] {"<&>%+ é"}, true));
        criteria.add(criterion(1026, new int[] {1, 3, -1, 2, 2010, 0}, null, false));
        criteria.add(criterion(1027, new int[] {2022, 2011, 0, 2032}, new String[] {"yyyy-MM-dd HH:mm"}, true, false));
        criteria.add(criterion(1029, new int[] {2010, 0}, null, false));
        criteria.add(criterion(1031, new int[] {2, 6, 2011, 0}, null, true, false));
        criteria.add(criterion(1033, new int[] {3, 99, 2012, 4}, null, true, true));
        criteria.add(criterion(1028, null, new String[] {"^(\\d+)\\s*", ""}));
        criteria.add(criterion(1030, new int[] {1024}, new String[] {".tar.gz"}));
        // Index 3 is type 1013, so the enabled flag is also checked for false.
        criteria.get(3).setEnabled(false);

        RenameTaskModel task = new RenameTaskModel(new Bundle());
        task.setRenameCriteriaModels(criteria);
        XmlHelper writer = new XmlHelper();
        // The writer receives only the task's bundle, so the test relies on
        // setRenameCriteriaModels having put the criteria there.
        assertTrue(writer.write(tmp.getRoot(), task.getTaskModelBundle(), "1.0"));
        // The reader later rebuilds the path from this name, which must be only digits followed by
        // .xml, for example 123.xml.
        assertTrue(writer.getXmlFilename().matches("\\d+\\.xml"));

        XmlHelper reader = new XmlHelper();
        // A new XmlHelper reads the file, so the round trip cannot lean on anything the writer
        // kept in memory.
        List<RenameCriteriaModel> read = reader.read(new File(tmp.getRoot(), writer.getXmlFilename()));
        assertFalse(reader.hasError());
        assertEquals(criteria.size(), read.size());
        for (int i = 0; i < criteria.size(); i++) {
            RenameCriteriaModel in = criteria.get(i), out = read.get(i);
            String at = "criterion " + in.getCriteriaType();
            assertEquals(at, in.getCriteriaType(), out.getCriteriaType());
            assertEquals(at, in.isEnabled(), out.isEnabled());
            assertArrayEquals(at, in.getIntegers(), out.getIntegers());
            assertArrayEquals(at, in.getStrings(), out.getStrings());
            // Arrays.equals compares the boolean arrays element by element.
            assertTrue(at, java.util.Arrays.equals(in.getBooleans(), out.getBooleans()));
        }
    }
}
