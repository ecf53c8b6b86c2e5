/*
 * Unit tests for the profile filter isInstrEnableFQC. Before each test a fresh
 * InstrumentProfileUtil loads a path list whose first file does not exist, then a JSON profile.
 * That profile holds include and exclude packages with and without class lists, a duplicated
 * package name and an inactive entry. Each test checks which class and method names get through.
 */
package com.dorrerio.nv.profile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstrumentProfileUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    InstrumentProfileUtil util = new InstrumentProfileUtil();

    /** Entries without class or method lists load too; the missing file named first is skipped. */
    @Before
    public void load() throws Exception {
        File profile = folder.newFile("profile.json");
        // Written with single quotes and converted to double quotes before saving, so the file is
        // plain JSON.
        FileUtils.write(profile, ("["
                + "{'name':'app.inc','instrFlag':true,'active':true,'clazz':["
                + "  {'name':'app.inc.Shown','active':true,'methods':[{'name':'run','active':true},{'name':'stop','active':false}]},"
                + "  {'name':'app.inc.Hidden','active':false}]},"
                + "{'name':'app.all','instrFlag':true,'active':true},"
                + "{'name':'app.all','instrFlag':false,'active':false},"
                + "{'name':'lib.exc','instrFlag':false,'active':true,'clazz':["
                + "  {'name':'lib.exc.Partial','active':true,'methods':[{'name':'secret','active':true}]}]},"
                + "{'name':'lib.none','instrFlag':false,'active':true},"
                + "{'name':'com.dorrerio.own','instrFlag':true,'active':true}]").replace('\'', '"'), "UTF-8");
        // The missing file is listed first, and loading must carry on to the real one.
        util.load(Arrays.asList(new File(folder.getRoot(), "missing.json").getPath(), profile.getPath()));
    }

    @Test
    public void includeEntryTakesOnlyItsActiveClassesAndMethods() {
        assertTrue(util.isInstrEnableFQC("app.inc.Shown"));
        assertTrue(util.isInstrEnableFQC("app.inc.Shown", "run"));
        // Under an include entry with classes, a method must be listed and active, so an inactive
        // or unlisted method is refused.
        assertFalse(util.isInstrEnableFQC("app.inc.Shown", "stop"));
        assertFalse(util.isInstrEnableFQC("app.inc.Shown", "other"));
        assertFalse(util.isInstrEnableFQC("app.inc.Hidden"));
        assertFalse(util.isInstrEnableFQC("app.inc.Other", "run"));
    }

    @Test
    public void includeEntryWithoutClassesTakesItsWholePackageAndInactiveEntriesAreDropped() {
        // app.all appears twice, and only the active include counts, letting the whole package
        // through.
        assertTrue(util.isInstrEnableFQC("app.all.Any"));
        assertTrue(util.isInstrEnableFQC("app.all.Any", "run"));
    }

    @Test
    public void excludeEntryLeavesOutItsListedMethodsOrItsWholePackage() {
        // An exclude entry with classes removes only its listed methods; other methods and other
        // classes of the package pass.
        assertFalse(util.isInstrEnableFQC("lib.exc.Partial", "secret"));
        assertTrue(util.isInstrEnableFQC("lib.exc.Partial", "open"));
        assertTrue(util.isInstrEnableFQC("lib.exc.Other", "open"));
        // An exclude entry with no classes removes the whole package.
        assertFalse(util.isInstrEnableFQC("lib.none.Any"));
        assertFalse(util.isInstrEnableFQC("lib.none.Any", "open"));
    }

    @Test
    public void emptyProfileLoadsNoEntriesAndLaterProfilesStillLoad() throws Exception {
        File empty = folder.newFile("empty.json");
        FileUtils.write(empty, " \n", "UTF-8");
        // clear drops the @Before load, so the check below rests on this reload alone.
        util.clear();
        util.load(Arrays.asList(empty.getPath(), new File(folder.getRoot(), "profile.json").getPath()));
        assertTrue(util.isInstrEnableFQC("app.all.Any"));
    }

    @Test
    public void ownAndUnlistedPackagesAreNotInstrumented() {
        // An active include for a package in the plugin's own namespace is still refused, as are
        // unlisted packages and a class with no package.
        assertFalse(util.isInstrEnableFQC("com.dorrerio.own.Any"));
        assertFalse(util.isInstrEnableFQC("nowhere.Any"));
        assertFalse(util.isInstrEnableFQC("NoPackage", "run"));
    }
}
