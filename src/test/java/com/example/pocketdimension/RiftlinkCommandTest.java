/*
 * Exercises the /tome riftlink commands from player and console senders and checks the exact chat
 * lines each one prints. The party helper builds a Riftlink owned by Alex through invite and
 * accept, and most tests then issue a batch of commands with out() and search the combined output
 * with has and lacks. Two tests close the server and start another on the same folder. One of them
 * first edits storage.db directly, to show that invites and disbands persist across a restart. The
 * rules covered are unique names ignoring case, the five-minute invite window, the thirty-second
 * confirmation windows, owner-only rites and the permission nodes.
 */
package com.example.pocketdimension;

import static com.example.pocketdimension.TestServer.has;
import static com.example.pocketdimension.TestServer.lacks;
import static com.example.pocketdimension.TestServer.out;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.standin.StandInServer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** /tome riftlink (J9 to J12) and the rules they rest on: refusals and the invite and confirmation windows. */
class RiftlinkCommandTest {
    /** Joins the players and binds them to Alex's Riftlink "Rift" through invite and accept. */
    private static void party(TestServer t, String... members) {
        // Alex becomes the owner by creating Rift. Every later name is invited and accepts in the
        // same run, so each one is a member before the next is joined.
        t.join("Alex");
        t.run("sudo Alex tome riftlink create Rift");
        for (String name : members) {
            t.join(name);
            t.run("sudo Alex tome riftlink invite " + name, "sudo " + name + " tome riftlink accept");
        }
        // Clears the setup output so the test's first read holds only its own commands.
        t.take();
    }

    @Test
    void createInfoMembersAndRenameKeepNamesUniqueIgnoringCase() throws Exception {
        try (TestServer t = new TestServer()) {
            party(t, "Bob");
            t.join("Steve");
            t.join("Cara");
            // These cover, in order: a second create by a player who is already bound, a case-only
            // duplicate, a missing name, extra spaces, and a 40-character name.
            String o = out(t, "sudo Alex tome riftlink create Other", "sudo Steve tome riftlink create rIFT",
                    "sudo Steve tome riftlink create", "sudo Steve tome riftlink create  Star   Forge ",
                    "sudo Cara tome riftlink create " + "abcdefghij".repeat(4));
            // The expected lines show that "rIFT" clashes with "Rift", that runs of spaces
            // collapse to one, and that the 40 characters are cut to 32: three times "abcdefghij"
            // plus "ab".
            has(o, "[Alex] chat: You are already bound to a Riftlink Tome.",
                    "[Steve] chat: That Riftlink action could not be completed: duplicate party name",
                    "[Steve] chat: Usage: /tome riftlink create <name>", "[Steve] chat: Riftlink created: Star Forge.",
                    "[Cara] chat: Riftlink created: " + "abcdefghij".repeat(3) + "ab.");

            o = out(t, "sudo Bob tome riftlink info", "sudo Bob tome riftlink members");
            has(o, "[Bob] chat: Name: Rift\n[Bob] chat: Owner: Alex\n[Bob] chat: Members: 2",
                    "[Bob] chat: --- Rift ---\n[Bob] chat: - Alex (Owner)\n[Bob] chat: - Bob (Member)");

            // Bob is only a member, and "STAR forge" clashes with Star Forge ignoring case, so
            // only the third rename succeeds, with its spaces collapsed.
            o = out(t, "sudo Bob tome riftlink rename Bobs", "sudo Alex tome riftlink rename STAR forge",
                    "sudo Alex tome riftlink rename Ember   Hall");
            has(o, "[Bob] chat: That Riftlink could not be renamed.", "[Alex] chat: That Riftlink could not be renamed.",
                    "[Alex] chat: Riftlink renamed to Ember Hall.", "[Bob] chat: Riftlink: The Riftlink is now named Ember Hall.");
            // the old name is free again, the new one is taken
            t.join("Dan");
            // Dan can create RIFT because the rename freed the old name, and his rename to "ember
            // hall" is refused because it matches Ember Hall ignoring case.
            has(out(t, "sudo Dan tome riftlink create RIFT"), "[Dan] chat: Riftlink created: RIFT.");
            has(out(t, "sudo Dan tome riftlink rename ember hall"), "[Dan] chat: That Riftlink could not be renamed.");
        }
    }

    @Test
    void invitesLastFiveMinutesAreToldOnJoinAndRefuseFullOrBoundPlayers() throws Exception {
        File folder;
        long expiresAt;
        try (TestServer t = new TestServer()) {
            folder = t.folder;
            // Called with no members, so Alex's Riftlink holds only Alex.
            party(t);
            t.join("Steve");
            t.join("Bob");
            t.join("Cara");
            Path config = t.dataFolder().toPath().resolve("config.yml");
            // Appends a party size limit of 2, and the reload puts it in force before any invite
            // is sent.
            Files.writeString(config, Files.readString(config) + "\nparty:\n  max-size: 2\n");
            t.run("tomeadmin reload");

            long before = System.currentTimeMillis();
            // Both invites are sent even though only one seat is free, so fullness is checked on
            // accept. Ghost has never joined and is refused.
            String o = out(t, "sudo Alex tome riftlink invite Steve", "sudo Alex tome riftlink invite Bob", "sudo Alex tome riftlink invite Ghost");
            has(o, "[Alex] chat: Riftlink invitation sent to Steve for Rift.", "[Steve] chat: Riftlink: Alex invited you to Rift.",
                    "[Steve] chat: Use /tome riftlink accept within 5 minutes to join.", "[Alex] chat: Riftlink invitation sent to Bob for Rift.",
                    "[Alex] chat: That player has never joined the server.");
            // the plugin measures the window on the wall clock: 5 minutes from the invite
            expiresAt = t.plugin().getPartyManager().getPendingInvite(StandInServer.offlineUuid("Bob")).expiresAtMillis();
            // The expiry must lie between the start time plus 300,000 ms and the current time plus
            // 300,000 ms, the five-minute window on the wall clock.
            assertTrue(expiresAt >= before + 300_000 && expiresAt <= System.currentTimeMillis() + 300_000, "" + (expiresAt - before));

            // Bob rejoining is reminded of the invite that is still pending.
            has(out(t, "quit Bob", "join Bob"), "[Bob] chat: Riftlink: You were invited to Rift by Alex.",
                    "[Bob] chat: Use /tome riftlink accept within 5 minutes to join.");
            // Steve's accept fills the party to 2, so Bob's accept and Cara's invite are refused.
            // Steve has no invite left, and Cara's own invite to him is refused because he is
            // already bound.
            o = out(t, "sudo Steve tome riftlink accept", "sudo Bob tome riftlink accept", "sudo Alex tome riftlink invite Cara",
                    "sudo Steve tome riftlink accept", "sudo Cara tome riftlink create Other", "sudo Cara tome riftlink invite Steve");
            has(o, "[Steve] chat: You joined the Riftlink Rift.", "[Alex] chat: Riftlink: Steve joined the Riftlink.",
                    "[Bob] chat: That invite could not be accepted.", "[Alex] chat: That invite could not be sent.",
                    "[Steve] chat: You do not have a pending Riftlink invitation.", "[Cara] chat: That invite could not be sent.");
        }
        // Bob's invite (kept after the full-party refusal) runs out while the server is down.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "plugins/TomeOfEchoes/storage.db"));
             PreparedStatement ps = db.prepareStatement("UPDATE party_invites SET expires_at = ? WHERE player_uuid = ?")) {
            // Sets the expiry one millisecond in the past while no server holds the database open.
            ps.setLong(1, System.currentTimeMillis() - 1);
            ps.setString(2, StandInServer.offlineUuid("Bob").toString());
            // Exactly one row changed, which shows that Bob's refused accept did not delete his
            // invite.
            assertEquals(1, ps.executeUpdate());
        }
        try (TestServer t = new TestServer(folder)) {
            t.join("Alex");
            String o = out(t, "join Bob", "sudo Bob tome riftlink accept");
            // After the restart the expired invite is neither announced on join nor accepted.
            lacks(o, "You were invited");
            has(o, "[Bob] chat: You do not have a pending Riftlink invitation.");
        }
    }

    @Test
    void leaveAndDisbandNeedAConfirmationWithinThirtySeconds() throws Exception {
        try (TestServer t = new TestServer()) {
            party(t, "Steve", "Bob");
            // The first confirm comes before any window is armed, so it expires. The plain leave
            // arms the window, the disband is refused to a member, and the second confirm
            // completes the leave.
            String o = out(t, "sudo Steve tome riftlink leave confirm", "sudo Steve tome riftlink leave",
                    "sudo Steve tome riftlink disband", "sudo Steve tome riftlink leave confirm");
            has(o, "[Steve] chat: Your leave confirmation expired. Run the command again.",
                    "[Steve] chat: You will lose access to the Riftlink Tome immediately.",
                    "[Steve] chat: Use /tome riftlink leave confirm within 30 seconds to leave Rift.",
                    "[Steve] chat: Only the owner can sever the Riftlink.", "[Steve] chat: You left the Riftlink Rift.",
                    "[Alex] chat: Riftlink: Steve left the Riftlink.", "[Bob] chat: Riftlink: Steve left the Riftlink.");

            // the owner's confirmed leave severs the Riftlink for the members too
            o = out(t, "sudo Alex tome riftlink leave", "sudo Alex tome riftlink leave confirm", "sudo Bob tome riftlink info");
            // The owner's leave warns that it will sever Rift, and its confirm severs Rift for Bob
            // as well.
            has(o, "[Alex] chat: Leaving as owner will sever Rift.",
                    "[Alex] chat: Transfer ownership first, or use /tome riftlink leave confirm within 30 seconds to sever it.",
                    "[Alex] chat: The Riftlink has been severed.", "[Bob] chat: Riftlink: Rift was severed.",
                    "[Bob] chat: You are not in a Riftlink.");
            t.run("sudo Alex tome riftlink create Rift", "sudo Alex tome riftlink invite Bob", "sudo Bob tome riftlink accept");
            // Here too, a confirm sent before its window is armed is reported as expired; the
            // confirm after disband succeeds.
            o = out(t, "sudo Alex tome riftlink disband confirm", "sudo Alex tome riftlink disband", "sudo Alex tome riftlink disband confirm");
            has(o, "[Alex] chat: Your disband confirmation expired. Run the command again.",
                    "[Alex] chat: Severing will destroy Rift and remove all linked storage.",
                    "[Alex] chat: Use /tome riftlink disband confirm within 30 seconds to continue.",
                    "[Alex] chat: The Riftlink has been severed.", "[Bob] chat: Riftlink: Rift was severed.");
            // Bob is no longer in a Riftlink after the second severing.
            has(out(t, "sudo Bob tome riftlink info"), "[Bob] chat: You are not in a Riftlink.");

            // an owner alone severs the Riftlink by leaving
            o = out(t, "sudo Bob tome riftlink create Solo", "sudo Bob tome riftlink leave", "sudo Bob tome riftlink leave confirm",
                    "sudo Bob tome riftlink info");
            // An owner with no other members also gets the sever warning, and confirming the leave
            // removes the Riftlink.
            has(o, "[Bob] chat: Leaving as owner will sever Solo.", "[Bob] chat: The Riftlink has been severed.",
                    "[Bob] chat: You are not in a Riftlink.");
        }
    }

    @Test
    void aDisbandTurnsTheMembersTomesBackToPersonalForGood() throws Exception {
        File folder;
        try (TestServer t = new TestServer()) {
            folder = t.folder;
            // Bea joins Alex's Rift through the helper, so she is a member when the disband
            // happens.
            party(t, "Bea");
            // Bea switches her Tome to Riftlink mode
            t.run("tome give Bea", "sneak Bea on", "leftclick Bea air", "sneak Bea off", "click Bea 17", "close Bea",
                    "sudo Alex tome riftlink disband", "sudo Alex tome riftlink disband confirm");
        }
        // Restarting on the same folder shows the result of the disband was stored. After a fresh
        // tome give and a rejoin, slot 0 still holds a Tome.
        try (TestServer t = new TestServer(folder)) {
            t.run("join Bea", "tome give Bea", "quit Bea", "join Bea");
            t.run();
            assertEquals(Material.KNOWLEDGE_BOOK, t.server.getPlayerExact("Bea").getInventory().getItem(0).getType());
        }
    }

    @Test
    void confirmationWindowsAreKeptApartAndDroppedWithTheirRiftlink() throws Exception {
        try (TestServer t = new TestServer()) {
            party(t, "Steve");
            // an armed leave window does not confirm a disband
            String o = out(t, "sudo Alex tome riftlink leave", "sudo Alex tome riftlink disband confirm");
            // Alex armed a leave window, yet the disband confirm is reported as expired, so the
            // two windows are tracked apart.
            has(o, "[Alex] chat: Your disband confirmation expired.");
            // a window armed under one Riftlink is not spent under the next one
            o = out(t, "sudo Steve tome riftlink leave", "sudo Alex tome riftlink disband", "sudo Alex tome riftlink disband confirm",
                    "sudo Steve tome riftlink create Mine", "sudo Steve tome riftlink leave confirm", "sudo Steve tome riftlink info",
                    "sudo Alex tome riftlink create Again", "sudo Alex tome riftlink disband confirm");
            // Steve's leave window was armed under Rift and does not confirm a leave from Mine, so
            // he stays in Mine. Alex's disband window, spent on Rift, does not confirm a disband
            // of Again.
            has(o, "[Alex] chat: The Riftlink has been severed.", "[Steve] chat: Riftlink created: Mine.",
                    "[Steve] chat: Your leave confirmation expired.", "[Steve] chat: Name: Mine",
                    "[Alex] chat: Your disband confirmation expired.");
        }
    }

    @Test
    void onlyTheOwnerKicksSetsAdminsAndTransfers() throws Exception {
        try (TestServer t = new TestServer()) {
            party(t, "Steve", "Bob");
            t.join("Cara");
            // Steve is made an admin and then tries the owner-only rites; only the invite of Cara,
            // which is allowed, succeeds.
            String o = out(t, "sudo Alex tome riftlink admin add Steve", "sudo Steve tome riftlink kick Bob",
                    "sudo Steve tome riftlink admin add Bob", "sudo Steve tome riftlink transfer Steve",
                    "sudo Steve tome riftlink invite Cara");
            has(o, "[Alex] chat: Steve is now an admin.", "[Steve] chat: You were made an admin of the Riftlink Rift.",
                    "[Steve] chat: Only the owner can kick members.", "[Steve] chat: Only the owner can change admin status.",
                    "[Steve] chat: Only the owner can transfer ownership.", "[Steve] chat: Riftlink invitation sent to Cara for Rift.");

            // The unknown subcommand promote gets the usage line. Adding Cara, who is not a
            // member, and removing the owner both fail with the role message. Kicking oneself and
            // kicking a non-member both fail with the removal message.
            o = out(t, "sudo Alex tome riftlink admin remove Steve", "sudo Alex tome riftlink admin promote Steve",
                    "sudo Alex tome riftlink admin add Cara", "sudo Alex tome riftlink admin remove Alex",
                    "sudo Alex tome riftlink kick Alex", "sudo Alex tome riftlink kick Cara");
            // Each pair of refusals is matched with the issued command between them, which ties
            // the first message to its own command and the second to the command shown.
            has(o, "[Alex] chat: Steve is now a member.", "[Steve] chat: Your admin status was removed in the Riftlink Rift.",
                    "[Alex] chat: Usage: /tome riftlink admin <add|remove> <player>",
                    "[Alex] chat: That member's role could not be changed.\n[Alex] issued command: /tome riftlink admin remove Alex\n"
                            + "[Alex] chat: That member's role could not be changed.",
                    "[Alex] chat: That member could not be removed.\n[Alex] issued command: /tome riftlink kick Cara\n"
                            + "[Alex] chat: That member could not be removed.");

            // Transfer to Bob fails because the kick already removed him; transfer to Steve then
            // succeeds.
            o = out(t, "sudo Alex tome riftlink kick Bob", "sudo Alex tome riftlink transfer Bob", "sudo Alex tome riftlink transfer Steve");
            // Bob is told he was severed, while only the remaining members get the removal
            // broadcast. The lacks check confirms Bob does not receive it too.
            has(o, "[Alex] chat: Removed Bob from the Riftlink.", "[Bob] chat: You were severed from Rift.",
                    "[Steve] chat: Riftlink: Bob was removed from the Riftlink.", "[Alex] chat: Ownership could not be transferred.",
                    "[Alex] chat: Ownership transferred to Steve.", "[Steve] chat: You are now the owner of the Riftlink Rift.");
            lacks(o, "[Bob] chat: Riftlink: Bob was removed");
            // After the transfer, Alex is listed as an Admin and may no longer kick.
            o = out(t, "sudo Alex tome riftlink kick Steve", "sudo Steve tome riftlink members");
            has(o, "[Alex] chat: Only the owner can kick members.", "[Steve] chat: - Alex (Admin)\n[Steve] chat: - Steve (Owner)");
        }
    }

    @Test
    void riftlinkNeedsBothUseNodesAndEachRitesNode() throws Exception {
        try (TestServer t = new TestServer()) {
            party(t, "Steve");
            // With riftlink.use revoked, the bare command and info are refused. After it is
            // restored, members is refused because tomeofechoes.use is now off. The last command
            // runs from the console.
            String o = out(t, "perm Steve tomeofechoes.riftlink.use false", "sudo Steve tome riftlink", "sudo Steve tome riftlink info",
                    "perm Steve tomeofechoes.riftlink.use true", "perm Steve tomeofechoes.use false", "sudo Steve tome riftlink members",
                    "tome riftlink info");
            // Splitting with limit -1 keeps trailing pieces, so the piece count minus one equals
            // the number of refusals: three.
            assertEquals(3, o.split("\\[Steve] chat: You do not have permission to use Riftlinks\\.", -1).length - 1, o);
            has(o, "INFO: This command must be run by a player.");
            // None of the refused commands printed Riftlink details.
            lacks(o, "Name: Rift", "- Alex (Owner)");

            o = out(t, "perm Steve tomeofechoes.use true", "perm Steve tomeofechoes.riftlink.leave false",
                    "perm Steve tomeofechoes.riftlink.rename false", "sudo Steve tome riftlink leave",
                    "sudo Steve tome riftlink name Mine", "sudo Steve tome riftlink");
            // The leave and the "name Mine" command each get the rite refusal, matched around the
            // issued command line.
            has(o, "[Steve] chat: You do not have permission for that Riftlink rite.\n[Steve] issued command: /tome riftlink name Mine\n"
                    + "[Steve] chat: You do not have permission for that Riftlink rite.",
                    "[Steve] chat: --- Riftlink Commands ---", "[Steve] chat: /tome riftlink info");
            // The help list printed afterwards leaves out the leave and rename lines, and the
            // refused leave never reached its warning.
            lacks(o, "chat: /tome riftlink leave\n", "/tome riftlink rename <name>", "You will lose access");
        }
    }
}
