/*
 * Holds a fixed pool of short in-game lore lines and hands out one chosen at random as a fresh
 * mutable list, suitable for item lore. The pool itself is never changed. Each call copies it,
 * shuffles the copy and returns at most one line from it, so calls share no state besides the
 * constant list.
 */
package com.example.pocketdimension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class TomeBannerRamblings {
    /**
     * Built with List.of, so the pool is immutable and cannot be shuffled in place. Each entry
     * opens with Minecraft section-sign formatting codes. Lines that change style mid-sentence end
     * that span with a reset code and then repeat the opening codes, so the rest of the line keeps
     * the same look. New lines should follow the same pattern to render consistently.
     */
    private static final List<String> RAMBLING_LINES = List.of(
            "§8§oThe seventh margin hums, but only when ignored.",
            "§8§oCount the dust between pages; the Rift already has.",
            "§8§oGrass remembers being stone in the lower folds.",
            "§8§oDo not read the sigil aloud unless the book blinks first.",
            "§8§oThe left-hand page is lying again.",
            "§8§oEchoes queue where the lantern-light bends.",
            "§8§oThree knocks opens nothing; the fourth asks questions.",
            "§8§oI mapped the Rift once. It moved the stairs.",
            "§8§oThe ink is dry, but the path is still wet.",
            "§8§oIf the page smells of rain, do not trust the coal.",
            "§8§oEvery banner in the margin is a warning in poor disguise.",
            "§8§oThe Tome eats certainty before it eats distance.",
            "§8§oThere is a shelf in the Rift that only appears to lost tools.",
            "§8§oPage nine insists the sheep were here first.",
            "§8§oDo not follow the neat handwriting. It belongs to the Rift.",
            "§8§oThe cover opens easier when the moon is facing away.",
            "§8§oCoal, chalk, bone meal, silence. One of these is a key.",
            "§8§oThe margins widen whenever no one is watching the spine.",
            "§8§oA straight path through the Rift is usually a trap.",
            "§8§oThe Tome files rain under stone and thunder under wool.",
            "§8§oIf the ink curls upward, the nearest Echo is listening.",
            "§8§oA quiet shelf is never empty; it is only pretending.",
            "§8§oPart of the Tome's Echo taxonomy grew out of Quillwright12's field notes.",
            "§8§oThe Rift misplaces ladders whenever the page count reaches eleven.",
            "§8§oThe sigils are nonsense until they are suddenly directions.",
            "§8§oOne annotation dissolves into §kstatic§r§8§o before the sentence finishes.",
            "§8§oTwo Tomes agree only when neither is open.",
            "§8§oThe Riftlink is strongest where the handwriting frays.",
            "§8§oShared sigils drift unless watched by three careful eyes.",
            "§8§oSomeone crossed out the safe path. It was wise of them.",
            "§8§oThe same Echo answers faster when asked by different pages.",
            "§8§oDo not number the doors in the Rift. They change out of spite.",
            "§8§oI lent the Rift a page once. It returned a staircase.",
            "§8§oLinked margins whisper louder than solitary ones.",
            "§8§oThe sigils align at dusk, or perhaps they only pretend to.",
            "§8§oEvery shared ledger grows teeth in the deeper folds.",
            "§8§oIf one page forgets, another remembers badly.",
            "§8§oThe Rift keeps copies of voices and misfiles most of them.",
            "§8§oNever trust a clean diagram of a labyrinth.",
            "§8§oThe banner marks the page, but the page marks you back.",
            "§8§oSome ramblings are instructions once the Rift is tired enough.",
            "§8§oThe margin briefly reads §kRIFT OPENS HERE§r§8§o, then denies it.",
            "§8§oA shared Echo arrives sooner if both pages disagree politely.",
            "§8§oThe Riftlink hates symmetry and tolerates cooperation.",
            "§8§oEvery extra witness changes the corridor by one impossible turn.",
            "§8§oInk borrowed from another Tome always comes back colder.",
            "§8§oThe linked margins keep score in a language made of splinters.",
            "§8§oA seal in the corner keeps spelling your name as §k::::§r§8§o.",
            "§8§oWhen two pages point inward, the Rift pretends not to notice.",
            "§8§oSome of the Rift's more stable sigils are quietly attributed to MossyLantern.",
            "§8§oThe safest shared pathway is the one that looks mildly offended.",
            "§8§oIf the banners match too well, the Echoes are already moving.",
            "§8§oThe Riftlink remembers who arrived first and lies about it."
    );

    /**
     * Private and empty so the class is used only through its static method.
     */
    private TomeBannerRamblings() {
    }

    /**
     * Returns a new list holding one random line, or an empty list if the pool were empty. The
     * caller owns the result and may modify it.
     */
    static List<String> randomLore() {
        // The copy is required because shuffling the immutable List.of pool would throw
        // UnsupportedOperationException.
        List<String> pool = new ArrayList<>(RAMBLING_LINES);
        // Uses the default random source of Collections, so the choice differs between calls and
        // cannot be seeded from here.
        Collections.shuffle(pool);
        // Math.min keeps subList within bounds when the pool is empty. Copying the sublist
        // detaches the result from the shuffled pool instead of returning a view into it.
        return new ArrayList<>(pool.subList(0, Math.min(1, pool.size())));
    }
}
