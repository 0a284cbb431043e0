/*
 * Tests CodeStore against a config.yml written fresh into a temporary folder for each test. The
 * tests cover lookups with and without case sensitivity, which entries count as usable, counting
 * uses down, and updating or deleting by name. They also check that writes by the store keep
 * unrelated keys in the file.
 */
package com.example.passmaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeStoreTest {

    @TempDir
    Path dir;
    private File file;

    /**
     * The YAML text is written before the store is built, so the store reads exactly this text;
     * file is kept so the test can read the saved result back.
     */
    private CodeStore store(String yaml) throws Exception {
        file = dir.resolve("config.yml").toFile();
        Files.writeString(file.toPath(), yaml);
        return new CodeStore(file, Logger.getLogger("test"));
    }

    @Test
    void findFollowsTheCaseRuleAndSkipsUnusableCodes() throws Exception {
        // The entries cover a map with uses, a disabled entry, a negative bare number, a bare
        // number, and a map with only an empty owner.
        CodeStore codes = store("""
                codes:
                  Red: {uses: 2}
                  off: {uses: 3, enabled: false}
                  neg: -1
                  bare: 4
                  whole: {owner: ''}
                """);
        // With true the lookup needs the exact case; with false "red" finds "Red" and gives the
        // stored name.
        assertNull(codes.find("red", true));
        assertEquals("Red", codes.find("red", false).name);
        assertNull(codes.find("off", false));
        assertNull(codes.find("neg", false));
        assertNull(codes.find("re d", false));
        assertEquals(4, codes.find("bare", true).uses);
        // A map without uses reads as unlimited, and an empty owner reads as null.
        assertTrue(codes.find("whole", true).unlimited());
        assertNull(codes.find("whole", true).owner);
        // Only usable codes are listed, in file order; off and neg are left out.
        assertEquals(List.of("Red", "bare", "whole"), codes.names());
    }

    @Test
    void consumeCountsDownKeepsTheOwnerAndRemovesTheLastUse() throws Exception {
        CodeStore codes = store("""
                other: kept
                codes:
                  A: {uses: 2, owner: bob}
                  U: 0
                  B: 1
                """);
        // Consuming returns the uses left: A goes from 2 to 1 and keeps its owner, which
        // namesOwnedBy matches to "BOB" ignoring case.
        assertEquals(1, codes.consume("A"));
        assertEquals(List.of("A"), codes.namesOwnedBy("BOB"));
        // Consuming the last use returns -1 and removes the code.
        assertEquals(-1, codes.consume("A"));
        assertNull(codes.existingName("A", true));
        // U, stored as 0 uses, returns 0 and stays; a missing code also returns 0.
        assertEquals(0, codes.consume("U"));
        assertEquals(-1, codes.consume("B"));
        assertEquals(0, codes.consume("missing"));
        assertEquals(List.of("U"), codes.names());
        // Saving the codes leaves other keys in the file untouched.
        assertEquals("kept", YamlConfiguration.loadConfiguration(file).getString("other"));
    }

    @Test
    void putUpdatesInPlaceAndDeleteNeedsTheStoredName() throws Exception {
        CodeStore codes = store("codes: {}\n");
        codes.put("x", 3, null);
        codes.put("Y", 1, "alice");
        // Putting Y again with a null owner clears the owner, so alice owns nothing until z is
        // added.
        codes.put("Y", 2, null);
        assertEquals(0, codes.countOwnedBy("alice"));
        codes.put("z", 1, "alice");
        assertEquals(1, codes.countOwnedBy("ALICE"));
        assertEquals("Y", codes.existingName("y", false));
        assertNull(codes.existingName("y", true));
        assertEquals(2, codes.find("Y", true).uses);
        // delete matches only the stored name exactly, so "y" does not delete "Y".
        assertFalse(codes.delete("y"));
        assertTrue(codes.delete("Y"));
        assertEquals(List.of("x", "z"), codes.names());
    }
}
