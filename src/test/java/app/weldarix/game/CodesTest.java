/*
 * Plain JUnit tests with no Android runtime: they call static helpers of ScanCode, GenericCodes,
 * JoinCode, LanguageTag, TemplateMessages and VisualScores directly and pin their outputs. No
 * state is shared between tests.
 */
package app.weldarix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules behind scanning, invitations, languages and the results' ranking. */
public class CodesTest {
    @Test public void scannedCodesAreClassifiedAndNormalised() throws Exception {
        // Classification ignores surrounding spaces and letter case, and a leading zero still
        // counts as a player code.
        assertEquals(ScanCode.Kind.PLAYER, ScanCode.kind(" USER:05 "));
        // Normalisation lowercases the prefix and drops leading zeros, so "USER:05" becomes
        // "user:5".
        assertEquals("user:5", GenericCodes.user("USER:05"));
        // A number of zero is rejected with null rather than normalised.
        assertNull(GenericCodes.user("user:0"));
        assertEquals(ScanCode.Kind.BASE, ScanCode.kind("base:34"));
        assertEquals("base:7", GenericCodes.base("base:007"));
        // A non-digit after the prefix yields null.
        assertNull(GenericCodes.base("base:T9"));
        assertEquals(ScanCode.Kind.BOX, ScanCode.kind("box:2"));
        // Zero is also out of range for boxes, so "box:0" is INVALID rather than BOX.
        assertEquals(ScanCode.Kind.INVALID, ScanCode.kind("box:0"));
        assertEquals(ScanCode.Kind.SHIELD, ScanCode.kind("shield:1"));
        // An unknown prefix is INVALID even when it starts like an invitation code.
        assertEquals(ScanCode.Kind.INVALID, ScanCode.kind("qra:broken"));
        assertEquals(ScanCode.Kind.INVALID, ScanCode.kind("hola"));
    }

    @Test public void invitationsCarryAPrivateMasterAndTheTeam() throws Exception {
        String invite = "abcdefghijklmnopqrstuvwxyz012345";
        // encode drops the URL scheme and joins host, port, the six-character room id, team and
        // invite with colons under the "qrat" prefix.
        String code = new JoinCode("http://192.168.1.10:8787", "0AFF3C", invite, "T2").encode();
        assertEquals("qrat:192.168.1.10:8787:0AFF3C:T2:" + invite, code);
        assertEquals(ScanCode.Kind.INVITATION, ScanCode.kind(code));
        JoinCode decoded = JoinCode.decode(code);
        assertEquals("http://192.168.1.10:8787", decoded.url); assertEquals("T2", decoded.team);
        // The "qra" prefix carries no team field, so decode leaves the team empty.
        assertEquals("", JoinCode.decode("qra:10.0.0.2:8787:0AFF3C:" + invite).team);
        // Each refused code breaks one rule while keeping the rest valid: a public address,
        // loopback, another port, and a lowercase room id; all throw the same message.
        for (String refused : Arrays.asList("qra:8.8.8.8:8787:0AFF3C:" + invite, "qra:127.0.0.1:8787:0AFF3C:" + invite, "qra:10.0.0.2:80:0AFF3C:" + invite, "qra:10.0.0.2:8787:0aff3c:" + invite)) {
            try { JoinCode.decode(refused); fail(refused); } catch (IllegalArgumentException expected) { assertEquals("El QR de la maestra no es válido", expected.getMessage()); }
        }
    }

    @Test public void theChosenLanguageWinsAndSpanishIsTheFallback() {
        // The chosen tag wins over the device tag and is cut to its lowercase language part:
        // "FR_ca" gives "fr".
        assertEquals("fr", LanguageTag.resolve("FR_ca", "en"));
        // An empty chosen tag falls back to the device tag, reduced in the same way from "en-US"
        // to "en".
        assertEquals("en", LanguageTag.resolve("", "en-US"));
        // When neither tag resolves to a language the app uses, the result is "es".
        assertEquals("es", LanguageTag.resolve("de", "ja"));
    }

    @Test public void patternsTranslateValuesAndUnknownTextStays() {
        // The arrays are parallel: a source pattern and its translation share an index, and %1$s
        // captures the varying value.
        TemplateMessages messages = new TemplateMessages(new String[]{"Escudo de %1$s alcanzado", "Escudo de %1$s", "Sala no encontrada"}, new String[]{"%1$s's shield hit", "%1$s's shield", "Room not found"});
        // The full pattern is applied rather than the shorter "Escudo de %1$s", whose placeholder
        // could otherwise have taken "Ana alcanzado" as its value.
        assertEquals("Ana's shield hit", messages.translate("Escudo de Ana alcanzado"));
        assertEquals("Room not found", messages.translate("Sala no encontrada"));
        // Text that matches no pattern is returned unchanged.
        assertEquals("Otro texto", messages.translate("Otro texto"));
    }

    @Test public void resultsRankTiesTogetherAndMedalsNeedShots() throws Exception {
        List<JSONObject> items = Arrays.asList(new JSONObject().put("value", 10), new JSONObject().put("value", 10), new JSONObject().put("value", 7));
        // Competition ranking: the two 10s share rank 1, and the 7 at index 2 gets rank 3 rather
        // than 2 because two items rank above it.
        assertEquals(1, VisualScores.rank(items, 1, false)); assertEquals(3, VisualScores.rank(items, 2, false));
        JSONArray players = new JSONArray().put(new JSONObject().put("alias", "Ana").put("stats", new JSONObject().put("shots", 2).put("hits", 2).put("accuracy", 100).put("kills", 1)))
                .put(new JSONObject().put("alias", "Bea").put("stats", new JSONObject().put("shots", 4).put("hits", 1).put("accuracy", 25).put("kills", 1)));
        JSONArray awards = VisualScores.awards(new JSONObject().put("mode", "TEAMS").put("players", players));
        // The accuracy medal goes to the four-shot player at 25%, not to the one at 100% with only
        // two shots, which the test name ties to a need for shots.
        assertEquals("PUNTERÍA", awards.getJSONObject(0).getString("title")); assertEquals("Bea", awards.getJSONObject(0).getString("names"));
        // Equal kill counts put both names into one award joined by " · ", with the value "1
        // bajas".
        assertEquals("Ana · Bea", awards.getJSONObject(1).getString("names")); assertEquals("1 bajas", awards.getJSONObject(1).getString("value"));
    }
}
