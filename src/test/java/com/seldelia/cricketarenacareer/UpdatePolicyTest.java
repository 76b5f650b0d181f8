/*
 * Calls UpdatePolicy.evaluate directly, without Android, with the installed code, the expected
 * application id and the release document's fields in that order. It returns a Release whose
 * required flag is set only for a strictly higher code, and it throws IllegalArgumentException for
 * any field it rejects.
 */
package com.seldelia.cricketarenacareer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdatePolicyTest {
  private static final String APP = "com.seldelia.cricketarenacareer";
  private static final String APK = "downloads/Cricket_Arena_v2_61.apk";
  private static final String SHA = "ab".repeat(32);

  @Test public void onlyAStrictlyHigherCodeIsRequired() {
    final UpdatePolicy.Release newer = UpdatePolicy.evaluate(260, APP, APP, 261, "2.61.0", APK, SHA);
    assertTrue(newer.required);
    assertEquals(261, newer.versionCode);
    assertEquals("2.61.0", newer.versionName);
    assertEquals(APK, newer.apkPath);
    // An equal or lower code is still accepted, without an exception, but is not required.
    assertFalse(UpdatePolicy.evaluate(260, APP, APP, 260, "2.60.0", APK, SHA).required);
    assertFalse(UpdatePolicy.evaluate(260, APP, APP, 259, "2.59.0", APK, SHA).required);
  }

  @Test public void anyBadFieldRejectsTheRelease() {
    // Each row breaks one field: installed code 0, release code 0, one above Integer.MAX_VALUE,
    // another id, a missing, blank or 61-character name, a missing path or one on another host, a
    // missing hash, 62 characters, or characters that are not hex.
    final Object[][] releases = {
      {0L, APP, 261L, "2.61.0", APK, SHA},
      {260L, APP, 0L, "2.61.0", APK, SHA},
      {260L, APP, Integer.MAX_VALUE + 1L, "2.61.0", APK, SHA},
      {260L, "com.other.app", 261L, "2.61.0", APK, SHA},
      {260L, APP, 261L, null, APK, SHA},
      {260L, APP, 261L, " ", APK, SHA},
      {260L, APP, 261L, "2".repeat(61), APK, SHA},
      {260L, APP, 261L, "2.61.0", null, SHA},
      {260L, APP, 261L, "2.61.0", "https://other.example/" + APK, SHA},
      {260L, APP, 261L, "2.61.0", APK, null},
      {260L, APP, 261L, "2.61.0", APK, "ab".repeat(31)},
      {260L, APP, 261L, "2.61.0", APK, "xy".repeat(32)},
    };
    for (Object[] release : releases)
      assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.evaluate((Long) release[0], APP,
          (String) release[1], (Long) release[2], (String) release[3], (String) release[4], (String) release[5]));
  }
}
