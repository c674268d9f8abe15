/*
 * Holds five fixed groups of entries, each pairing one or two integers with a drawable resource
 * id, and serves them in two forms. The private populateCategory builds a group as a LinkedHashMap
 * of EmojiItem keyed by each item's getValue string, and stores it in one of five static fields
 * that stay null until that group is first asked for and are then reused. getCategory returns a
 * whole group by number, and getEmojiItem searches the groups in turn, building each one it
 * reaches. The public addEmojisCategory methods instead copy a group's single-integer entries into
 * a caller's SparseIntArray, without reading or changing the cached maps.
 */
package com.obnezo.app.emojis;

import android.util.SparseIntArray;

import com.obnezo.app.R;

import java.util.LinkedHashMap;

/**
 * Has only static members and no instance state, so every caller in the process shares the same
 * five cached maps. The numbering is offset by one. getCategory(n) and populateCategory(n), for n
 * from 1 to 5, work on field cat(n-1), and addEmojisCategory(n-1) writes the single-integer keys
 * of that same group. For example, group 3 is built into cat2 by populateCategory(3), returned by
 * getCategory(3) and mirrored by addEmojisCategory2. A change to one group has to be made in both
 * its populateCategory case and its addEmojisCategory method.
 */
public final class EmojiCategories {
    /**
     * Cached groups, one per field. Each is null until its populateCategory case runs and is then
     * kept. A non-null field is what checkCategoryPopulated and the getCategoryN methods test to
     * skip rebuilding, so in this class a field only becomes non-null once and is never cleared.
     * The maps are returned to callers as they are, not copied. Anything a caller adds to or
     * removes from a returned map is therefore seen by every later getCategory and getEmojiItem
     * call for that group.
     */
    private static LinkedHashMap<String, EmojiItem> cat0, cat1, cat2, cat3, cat4;

    /**
     * Maps a group number to its map. Numbers 1 to 5 go through getCategory1 to getCategory5 and
     * return cat0 to cat4, building that map the first time. Zero gets a new, empty LinkedHashMap
     * on every call that is never cached, so two calls give two distinct empty maps and anything
     * added to one is lost. Any other number, negative ones included, matches no case and yields
     * null, so callers must check the result before iterating. Example: on a fresh class,
     * getCategory(2) runs populateCategory(2) and returns cat1, and a second getCategory(2)
     * returns that same instance.
     */
    public static final LinkedHashMap<String, EmojiItem> getCategory(int nr) {
        // Starts as null so that a number outside 0 to 5, which matches no case, reaches the
        // return unchanged.
        LinkedHashMap<String, EmojiItem> category = null;
        switch (nr) {
            case 0:
                // Not stored in any field; each call with 0 allocates a separate empty map that no
                // other method can see.
                category = new LinkedHashMap<>();
                break;
            case 1:
                // The case number and the field index differ by one: this returns cat0, the map
                // built by populateCategory(1).
                category = getCategory1();
                break;
            case 2:
                category = getCategory2();
                break;
            case 3:
                category = getCategory3();
                break;
            case 4:
                category = getCategory4();
                break;
            case 5:
                // The highest case, 5, leads to cat4, the last field; no case reaches a sixth map.
                category = getCategory5();
                break;
            default:
                // Numbers below 0 or above 5 land here, leaving category null for the caller to
                // handle.
                break;
        }

        // For 1 to 5 this is the shared cached instance, and its iteration order is the order in
        // which populateCategory added the items, because LinkedHashMap keeps insertion order.
        return category;
    }

    /**
     * Looks up one item by the String that EmojiItem.getValue returned for it when it was added.
     * The search runs through the groups in a fixed order, cat0 first and cat4 last. It builds
     * each map only when the search reaches it and returns the first match, so a value present in
     * two groups would come from the earlier one. Example: a value held only in cat2 causes cat0,
     * cat1 and cat2 to be built, returns the item from cat2, and leaves cat3 and cat4 null. A
     * value held nowhere builds all five maps and returns null.
     */
    public static EmojiItem getEmojiItem(String value) {
        // Must run before cat0 is read; without it, the first call would dereference a null field
        // and throw NullPointerException. The argument is 1 because checkCategoryPopulated numbers
        // groups from 1 while the fields count from 0.
        checkCategoryPopulated(1);
        // containsKey is tested before get so that a miss moves on to the next group instead of
        // returning. Every item populateCategory puts is a newly constructed object, so a hit
        // yields a non-null item.
        if (cat0.containsKey(value)) {
            return cat0.get(value);
        }
        // Runs only after cat0 missed, so a value found in cat0 causes no work on the later
        // groups.
        checkCategoryPopulated(2);
        if (cat1.containsKey(value)) {
            return cat1.get(value);
        }
        // Same step for the third group: the argument 3 pairs with cat2.
        checkCategoryPopulated(3);
        if (cat2.containsKey(value)) {
            return cat2.get(value);
        }
        // The argument 4 pairs with cat3, one of the groups whose populateCategory case also adds
        // items built from two integers; those can only be found here with the String their
        // getValue produced.
        checkCategoryPopulated(4);
        if (cat3.containsKey(value)) {
            return cat3.get(value);
        }
        // Last group: the argument 5 pairs with cat4, which holds both single-integer and
        // two-integer items.
        checkCategoryPopulated(5);
        if (cat4.containsKey(value)) {
            return cat4.get(value);
        }
        // Reached only after all five maps exist and none holds the value. From then on, any call
        // builds nothing and costs at most five map lookups.
        return null;
    }

    /**
     * Builds the map for group number category (1 to 5, stored in cat(category-1)) only if that
     * field is still null. After the first call for a group, later calls for it return without
     * building. It never rebuilds, so a group that already exists keeps its map and its EmojiItem
     * objects. Numbers outside 1 to 5 do nothing. getEmojiItem calls it before reading each field,
     * which is the order that method depends on.
     */
    private static void checkCategoryPopulated(int category) {
        switch (category) {
            case 1:
                if (cat0 == null) {
                    populateCategory(1);
                }
                break;
            case 2:
                if (cat1 == null) {
                    populateCategory(2);
                }
                break;
            case 3:
                if (cat2 == null) {
                    populateCategory(3);
                }
                break;
            case 4:
                if (cat3 == null) {
                    populateCategory(4);
                }
                break;
            case 5:
                if (cat4 == null) {
                    populateCategory(5);
                }
                break;
            // Other numbers fall through with no effect, leaving all five fields as they were.
            default:
                break;
        }
    }

    /**
     * Adds one item under the String its getValue returns, so the map's key is whatever EmojiItem
     * derives there. LinkedHashMap.put with a key already present replaces the stored item but
     * keeps the key at its first insertion position. A duplicate line in populateCategory would
     * therefore not move or add an entry; it would only change which object is returned for that
     * key. A null map argument throws NullPointerException at the put.
     */
    private static void addEmojiItem(LinkedHashMap<String, EmojiItem> category, EmojiItem item) {
        // Insertion order here becomes iteration order later. Callers that walk a map from
        // getCategory see the items in the order in which the populateCategory lines call this
        // method.
        category.put(item.getValue(), item);
    }

    /**
     * Returns cat0, building it through populateCategory(1) on first use. Later calls return the
     * same map without touching its contents. As a private method, its only caller is getCategory,
     * for the number 1.
     */
    private static final LinkedHashMap<String, EmojiItem> getCategory1() {
        // A non-null field means the group was already built, so this early return keeps one map
        // instance per group.
        if (cat0 != null) {
            return cat0;
        }

        // populateCategory assigns cat0 as a side effect instead of returning the map, which is
        // why the field is read again on the next line.
        populateCategory(1);
        return cat0;
    }

    /**
     * Same lazy pattern for the second group: getCategory(2) leads here, and the map lives in
     * cat1.
     */
    private static final LinkedHashMap<String, EmojiItem> getCategory2() {
        if (cat1 != null) {
            return cat1;
        }

        // populateCategory(2) fills cat1, and the method then returns that field.
        populateCategory(2);
        return cat1;
    }

    /**
     * Third group: getCategory(3) leads here, and the map lives in cat2, which populateCategory(3)
     * fills.
     */
    private static final LinkedHashMap<String, EmojiItem> getCategory3() {
        if (cat2 != null) {
            return cat2;
        }

        populateCategory(3);
        return cat2;
    }

    /**
     * Fourth group, held in cat3. Its map also contains the items built from two integers, which
     * addEmojisCategory3 does not copy into a buffer.
     */
    private static final LinkedHashMap<String, EmojiItem> getCategory4() {
        if (cat3 != null) {
            return cat3;
        }

        populateCategory(4);
        return cat3;
    }

    /**
     * Fifth and last group, held in cat4 and filled by populateCategory(5); getCategory(5) is the
     * only call that leads here.
     */
    private static final LinkedHashMap<String, EmojiItem> getCategory5() {
        if (cat4 != null) {
            return cat4;
        }

        populateCategory(5);
        return cat4;
    }

    /**
     * Writes the first group's single-integer keys into the caller's buffer, each mapped to its
     * drawable resource id. It uses the same keys in the same order as populateCategory case 1:
     * 189 puts, matching the 189 items built there. It neither reads nor sets cat0. The buffer is
     * not cleared first, so existing entries stay, and a key already present has its value
     * replaced by SparseIntArray.put. A null buffer throws NullPointerException at the first put.
     */
    public static final void addEmojisCategory0(SparseIntArray buf) {
        // SparseIntArray keeps its keys sorted, so unlike the LinkedHashMap in populateCategory,
        // the order of these calls does not decide iteration order. Reading the buffer by index
        // with keyAt gives keys in ascending numeric order.
        buf.put(0x1f604, R.drawable.emoji_1f604);
        buf.put(0x1f603, R.drawable.emoji_1f603);
        buf.put(0x1f600, R.drawable.emoji_1f600);
        buf.put(0x1f60a, R.drawable.emoji_1f60a);
        // Keys shorter than five hex digits keep four digits in the resource name: 0x263a pairs
        // with emoji_263a, while five-digit keys such as 0x1f604 pair with emoji_1f604. An added
        // key follows the same rule, so that its R.drawable constant exists and the line compiles.
        buf.put(0x263a, R.drawable.emoji_263a);
        buf.put(0x1f609, R.drawable.emoji_1f609);
        buf.put(0x1f60d, R.drawable.emoji_1f60d);
        buf.put(0x1f618, R.drawable.emoji_1f618);
        buf.put(0x1f61a, R.drawable.emoji_1f61a);
        buf.put(0x1f617, R.drawable.emoji_1f617);
        buf.put(0x1f619, R.drawable.emoji_1f619);
        buf.put(0x1f61c, R.drawable.emoji_1f61c);
        buf.put(0x1f61d, R.drawable.emoji_1f61d);
        buf.put(0x1f61b, R.drawable.emoji_1f61b);
        buf.put(0x1f633, R.drawable.emoji_1f633);
        buf.put(0x1f601, R.drawable.emoji_1f601);
        buf.put(0x1f614, R.drawable.emoji_1f614);
        buf.put(0x1f60c, R.drawable.emoji_1f60c);
        buf.put(0x1f612, R.drawable.emoji_1f612);
        buf.put(0x1f61e, R.drawable.emoji_1f61e);
        buf.put(0x1f623, R.drawable.emoji_1f623);
        buf.put(0x1f622, R.drawable.emoji_1f622);
        buf.put(0x1f602, R.drawable.emoji_1f602);
        buf.put(0x1f62d, R.drawable.emoji_1f62d);
        buf.put(0x1f62a, R.drawable.emoji_1f62a);
        buf.put(0x1f625, R.drawable.emoji_1f625);
        buf.put(0x1f630, R.drawable.emoji_1f630);
        buf.put(0x1f605, R.drawable.emoji_1f605);
        buf.put(0x1f613, R.drawable.emoji_1f613);
        buf.put(0x1f629, R.drawable.emoji_1f629);
        buf.put(0x1f62b, R.drawable.emoji_1f62b);
        buf.put(0x1f628, R.drawable.emoji_1f628);
        buf.put(0x1f631, R.drawable.emoji_1f631);
        buf.put(0x1f620, R.drawable.emoji_1f620);
        buf.put(0x1f621, R.drawable.emoji_1f621);
        buf.put(0x1f624, R.drawable.emoji_1f624);
        buf.put(0x1f616, R.drawable.emoji_1f616);
        buf.put(0x1f606, R.drawable.emoji_1f606);
        buf.put(0x1f60b, R.drawable.emoji_1f60b);
        buf.put(0x1f637, R.drawable.emoji_1f637);
        buf.put(0x1f60e, R.drawable.emoji_1f60e);
        buf.put(0x1f634, R.drawable.emoji_1f634);
        buf.put(0x1f635, R.drawable.emoji_1f635);
        buf.put(0x1f632, R.drawable.emoji_1f632);
        buf.put(0x1f61f, R.drawable.emoji_1f61f);
        buf.put(0x1f626, R.drawable.emoji_1f626);
        buf.put(0x1f627, R.drawable.emoji_1f627);
        buf.put(0x1f608, R.drawable.emoji_1f608);
        // Keys need not follow numeric order: 0x1f47f is put between 0x1f608 and 0x1f62e. The
        // buffer still files it in sorted position, so no caller sees it between those two when
        // reading by index.
        buf.put(0x1f47f, R.drawable.emoji_1f47f);
        buf.put(0x1f62e, R.drawable.emoji_1f62e);
        buf.put(0x1f62c, R.drawable.emoji_1f62c);
        buf.put(0x1f610, R.drawable.emoji_1f610);
        buf.put(0x1f615, R.drawable.emoji_1f615);
        buf.put(0x1f62f, R.drawable.emoji_1f62f);
        buf.put(0x1f636, R.drawable.emoji_1f636);
        buf.put(0x1f607, R.drawable.emoji_1f607);
        buf.put(0x1f60f, R.drawable.emoji_1f60f);
        buf.put(0x1f611, R.drawable.emoji_1f611);
        buf.put(0x1f472, R.drawable.emoji_1f472);
        buf.put(0x1f473, R.drawable.emoji_1f473);
        buf.put(0x1f46e, R.drawable.emoji_1f46e);
        buf.put(0x1f477, R.drawable.emoji_1f477);
        buf.put(0x1f482, R.drawable.emoji_1f482);
        buf.put(0x1f476, R.drawable.emoji_1f476);
        buf.put(0x1f466, R.drawable.emoji_1f466);
        buf.put(0x1f467, R.drawable.emoji_1f467);
        buf.put(0x1f468, R.drawable.emoji_1f468);
        buf.put(0x1f469, R.drawable.emoji_1f469);
        buf.put(0x1f474, R.drawable.emoji_1f474);
        buf.put(0x1f475, R.drawable.emoji_1f475);
        buf.put(0x1f471, R.drawable.emoji_1f471);
        buf.put(0x1f47c, R.drawable.emoji_1f47c);
        buf.put(0x1f478, R.drawable.emoji_1f478);
        buf.put(0x1f63a, R.drawable.emoji_1f63a);
        buf.put(0x1f638, R.drawable.emoji_1f638);
        buf.put(0x1f63b, R.drawable.emoji_1f63b);
        buf.put(0x1f63d, R.drawable.emoji_1f63d);
        buf.put(0x1f63c, R.drawable.emoji_1f63c);
        buf.put(0x1f640, R.drawable.emoji_1f640);
        buf.put(0x1f63f, R.drawable.emoji_1f63f);
        buf.put(0x1f639, R.drawable.emoji_1f639);
        buf.put(0x1f63e, R.drawable.emoji_1f63e);
        buf.put(0x1f479, R.drawable.emoji_1f479);
        buf.put(0x1f47a, R.drawable.emoji_1f47a);
        buf.put(0x1f648, R.drawable.emoji_1f648);
        buf.put(0x1f649, R.drawable.emoji_1f649);
        buf.put(0x1f64a, R.drawable.emoji_1f64a);
        buf.put(0x1f480, R.drawable.emoji_1f480);
        buf.put(0x1f47d, R.drawable.emoji_1f47d);
        buf.put(0x1f4a9, R.drawable.emoji_1f4a9);
        buf.put(0x1f525, R.drawable.emoji_1f525);
        // 0x2728 is 10024 in decimal, far below 0x1f525 (128293) put just before it. Both are
        // ordinary positive int keys for SparseIntArray, and the drawable name keeps the
        // four-digit form.
        buf.put(0x2728, R.drawable.emoji_2728);
        buf.put(0x1f31f, R.drawable.emoji_1f31f);
        buf.put(0x1f4ab, R.drawable.emoji_1f4ab);
        buf.put(0x1f4a5, R.drawable.emoji_1f4a5);
        buf.put(0x1f4a2, R.drawable.emoji_1f4a2);
        buf.put(0x1f4a6, R.drawable.emoji_1f4a6);
        buf.put(0x1f4a7, R.drawable.emoji_1f4a7);
        buf.put(0x1f4a4, R.drawable.emoji_1f4a4);
        buf.put(0x1f4a8, R.drawable.emoji_1f4a8);
        buf.put(0x1f442, R.drawable.emoji_1f442);
        buf.put(0x1f440, R.drawable.emoji_1f440);
        buf.put(0x1f443, R.drawable.emoji_1f443);
        buf.put(0x1f445, R.drawable.emoji_1f445);
        buf.put(0x1f444, R.drawable.emoji_1f444);
        buf.put(0x1f44d, R.drawable.emoji_1f44d);
        buf.put(0x1f44e, R.drawable.emoji_1f44e);
        buf.put(0x1f44c, R.drawable.emoji_1f44c);
        buf.put(0x1f44a, R.drawable.emoji_1f44a);
        // A repeated key in one of these methods would leave a single buffer entry holding the
        // later resource id. Keeping each key unique here keeps the buffer and this group's cached
        // map describing the same set.
        buf.put(0x270a, R.drawable.emoji_270a);
        buf.put(0x270c, R.drawable.emoji_270c);
        buf.put(0x1f44b, R.drawable.emoji_1f44b);
        buf.put(0x270b, R.drawable.emoji_270b);
        buf.put(0x1f450, R.drawable.emoji_1f450);
        buf.put(0x1f446, R.drawable.emoji_1f446);
        buf.put(0x1f447, R.drawable.emoji_1f447);
        buf.put(0x1f449, R.drawable.emoji_1f449);
        buf.put(0x1f448, R.drawable.emoji_1f448);
        buf.put(0x1f64c, R.drawable.emoji_1f64c);
        buf.put(0x1f64f, R.drawable.emoji_1f64f);
        buf.put(0x261d, R.drawable.emoji_261d);
        buf.put(0x1f44f, R.drawable.emoji_1f44f);
        buf.put(0x1f4aa, R.drawable.emoji_1f4aa);
        // A key that no put wrote reads back from buf.get(key) as 0, unless the caller passes its
        // own default. Since 0 is not a valid resource id, callers can test the result against 0
        // to detect a miss.
        buf.put(0x1f6b6, R.drawable.emoji_1f6b6);
        buf.put(0x1f3c3, R.drawable.emoji_1f3c3);
        buf.put(0x1f483, R.drawable.emoji_1f483);
        buf.put(0x1f46b, R.drawable.emoji_1f46b);
        buf.put(0x1f46a, R.drawable.emoji_1f46a);
        buf.put(0x1f46c, R.drawable.emoji_1f46c);
        buf.put(0x1f46d, R.drawable.emoji_1f46d);
        buf.put(0x1f48f, R.drawable.emoji_1f48f);
        buf.put(0x1f491, R.drawable.emoji_1f491);
        buf.put(0x1f46f, R.drawable.emoji_1f46f);
        buf.put(0x1f646, R.drawable.emoji_1f646);
        buf.put(0x1f645, R.drawable.emoji_1f645);
        buf.put(0x1f481, R.drawable.emoji_1f481);
        buf.put(0x1f64b, R.drawable.emoji_1f64b);
        buf.put(0x1f486, R.drawable.emoji_1f486);
        buf.put(0x1f487, R.drawable.emoji_1f487);
        buf.put(0x1f485, R.drawable.emoji_1f485);
        buf.put(0x1f470, R.drawable.emoji_1f470);
        buf.put(0x1f64e, R.drawable.emoji_1f64e);
        buf.put(0x1f64d, R.drawable.emoji_1f64d);
        buf.put(0x1f647, R.drawable.emoji_1f647);
        buf.put(0x1f3a9, R.drawable.emoji_1f3a9);
        // indexOfKey returns a negative number for an absent key. A caller that needs the position
        // of one of these keys must check for that before calling valueAt, which requires an index
        // that exists.
        buf.put(0x1f451, R.drawable.emoji_1f451);
        buf.put(0x1f452, R.drawable.emoji_1f452);
        buf.put(0x1f45f, R.drawable.emoji_1f45f);
        buf.put(0x1f45e, R.drawable.emoji_1f45e);
        buf.put(0x1f461, R.drawable.emoji_1f461);
        buf.put(0x1f460, R.drawable.emoji_1f460);
        buf.put(0x1f462, R.drawable.emoji_1f462);
        buf.put(0x1f455, R.drawable.emoji_1f455);
        buf.put(0x1f454, R.drawable.emoji_1f454);
        buf.put(0x1f45a, R.drawable.emoji_1f45a);
        buf.put(0x1f457, R.drawable.emoji_1f457);
        buf.put(0x1f3bd, R.drawable.emoji_1f3bd);
        buf.put(0x1f456, R.drawable.emoji_1f456);
        buf.put(0x1f458, R.drawable.emoji_1f458);
        buf.put(0x1f459, R.drawable.emoji_1f459);
        buf.put(0x1f4bc, R.drawable.emoji_1f4bc);
        buf.put(0x1f45c, R.drawable.emoji_1f45c);
        buf.put(0x1f45d, R.drawable.emoji_1f45d);
        buf.put(0x1f45b, R.drawable.emoji_1f45b);
        buf.put(0x1f453, R.drawable.emoji_1f453);
        buf.put(0x1f380, R.drawable.emoji_1f380);
        buf.put(0x1f302, R.drawable.emoji_1f302);
        buf.put(0x1f484, R.drawable.emoji_1f484);
        buf.put(0x1f49b, R.drawable.emoji_1f49b);
        buf.put(0x1f499, R.drawable.emoji_1f499);
        buf.put(0x1f49c, R.drawable.emoji_1f49c);
        buf.put(0x1f49a, R.drawable.emoji_1f49a);
        // Each value stored is an R.drawable constant, a resource id int generated at build time.
        // Renaming or deleting a drawable file breaks compilation at the matching line instead of
        // failing at run time.
        buf.put(0x2764, R.drawable.emoji_2764);
        buf.put(0x1f494, R.drawable.emoji_1f494);
        buf.put(0x1f497, R.drawable.emoji_1f497);
        buf.put(0x1f493, R.drawable.emoji_1f493);
        buf.put(0x1f495, R.drawable.emoji_1f495);
        buf.put(0x1f496, R.drawable.emoji_1f496);
        buf.put(0x1f49e, R.drawable.emoji_1f49e);
        buf.put(0x1f498, R.drawable.emoji_1f498);
        buf.put(0x1f48c, R.drawable.emoji_1f48c);
        buf.put(0x1f48b, R.drawable.emoji_1f48b);
        buf.put(0x1f48d, R.drawable.emoji_1f48d);
        buf.put(0x1f48e, R.drawable.emoji_1f48e);
        buf.put(0x1f464, R.drawable.emoji_1f464);
        buf.put(0x1f465, R.drawable.emoji_1f465);
        buf.put(0x1f4ac, R.drawable.emoji_1f4ac);
        buf.put(0x1f463, R.drawable.emoji_1f463);
        // Final entry. It matches the last item added in populateCategory case 1, so both forms of
        // this group end on the same key.
        buf.put(0x1f4ad, R.drawable.emoji_1f4ad);
    }

    /**
     * Second group's single-integer keys: 116 puts, matching populateCategory case 2 key for key.
     * It is the SparseIntArray counterpart of cat1 and getCategory(2). Like the other add methods,
     * it only adds or replaces and never removes. Calling it twice on one buffer therefore leaves
     * the same contents as calling it once.
     */
    public static final void addEmojisCategory1(SparseIntArray buf) {
        // Every item that populateCategory case 2 builds uses the single-integer constructor, so
        // each has a put in this method and none is left out.
        buf.put(0x1f436, R.drawable.emoji_1f436);
        buf.put(0x1f43a, R.drawable.emoji_1f43a);
        buf.put(0x1f431, R.drawable.emoji_1f431);
        buf.put(0x1f42d, R.drawable.emoji_1f42d);
        buf.put(0x1f439, R.drawable.emoji_1f439);
        buf.put(0x1f430, R.drawable.emoji_1f430);
        buf.put(0x1f438, R.drawable.emoji_1f438);
        buf.put(0x1f42f, R.drawable.emoji_1f42f);
        buf.put(0x1f428, R.drawable.emoji_1f428);
        buf.put(0x1f43b, R.drawable.emoji_1f43b);
        buf.put(0x1f437, R.drawable.emoji_1f437);
        buf.put(0x1f43d, R.drawable.emoji_1f43d);
        buf.put(0x1f42e, R.drawable.emoji_1f42e);
        buf.put(0x1f417, R.drawable.emoji_1f417);
        buf.put(0x1f435, R.drawable.emoji_1f435);
        buf.put(0x1f412, R.drawable.emoji_1f412);
        buf.put(0x1f434, R.drawable.emoji_1f434);
        buf.put(0x1f411, R.drawable.emoji_1f411);
        buf.put(0x1f418, R.drawable.emoji_1f418);
        buf.put(0x1f43c, R.drawable.emoji_1f43c);
        buf.put(0x1f427, R.drawable.emoji_1f427);
        buf.put(0x1f426, R.drawable.emoji_1f426);
        buf.put(0x1f424, R.drawable.emoji_1f424);
        buf.put(0x1f425, R.drawable.emoji_1f425);
        buf.put(0x1f423, R.drawable.emoji_1f423);
        buf.put(0x1f414, R.drawable.emoji_1f414);
        buf.put(0x1f40d, R.drawable.emoji_1f40d);
        buf.put(0x1f422, R.drawable.emoji_1f422);
        buf.put(0x1f41b, R.drawable.emoji_1f41b);
        buf.put(0x1f41d, R.drawable.emoji_1f41d);
        buf.put(0x1f41c, R.drawable.emoji_1f41c);
        buf.put(0x1f41e, R.drawable.emoji_1f41e);
        buf.put(0x1f40c, R.drawable.emoji_1f40c);
        buf.put(0x1f419, R.drawable.emoji_1f419);
        buf.put(0x1f41a, R.drawable.emoji_1f41a);
        buf.put(0x1f420, R.drawable.emoji_1f420);
        buf.put(0x1f41f, R.drawable.emoji_1f41f);
        buf.put(0x1f42c, R.drawable.emoji_1f42c);
        buf.put(0x1f433, R.drawable.emoji_1f433);
        buf.put(0x1f40b, R.drawable.emoji_1f40b);
        buf.put(0x1f404, R.drawable.emoji_1f404);
        buf.put(0x1f40f, R.drawable.emoji_1f40f);
        buf.put(0x1f400, R.drawable.emoji_1f400);
        buf.put(0x1f403, R.drawable.emoji_1f403);
        buf.put(0x1f405, R.drawable.emoji_1f405);
        buf.put(0x1f407, R.drawable.emoji_1f407);
        buf.put(0x1f409, R.drawable.emoji_1f409);
        buf.put(0x1f40e, R.drawable.emoji_1f40e);
        buf.put(0x1f410, R.drawable.emoji_1f410);
        buf.put(0x1f413, R.drawable.emoji_1f413);
        buf.put(0x1f415, R.drawable.emoji_1f415);
        buf.put(0x1f416, R.drawable.emoji_1f416);
        buf.put(0x1f401, R.drawable.emoji_1f401);
        buf.put(0x1f402, R.drawable.emoji_1f402);
        buf.put(0x1f432, R.drawable.emoji_1f432);
        buf.put(0x1f421, R.drawable.emoji_1f421);
        buf.put(0x1f40a, R.drawable.emoji_1f40a);
        buf.put(0x1f42b, R.drawable.emoji_1f42b);
        buf.put(0x1f42a, R.drawable.emoji_1f42a);
        buf.put(0x1f406, R.drawable.emoji_1f406);
        buf.put(0x1f408, R.drawable.emoji_1f408);
        // On an empty buffer, size() after this method is the number of distinct keys written. If
        // the buffer already held some of these keys, it grows by less than 116, because those
        // puts only replace values.
        buf.put(0x1f429, R.drawable.emoji_1f429);
        buf.put(0x1f43e, R.drawable.emoji_1f43e);
        buf.put(0x1f490, R.drawable.emoji_1f490);
        buf.put(0x1f338, R.drawable.emoji_1f338);
        buf.put(0x1f337, R.drawable.emoji_1f337);
        buf.put(0x1f340, R.drawable.emoji_1f340);
        buf.put(0x1f339, R.drawable.emoji_1f339);
        buf.put(0x1f33b, R.drawable.emoji_1f33b);
        buf.put(0x1f33a, R.drawable.emoji_1f33a);
        buf.put(0x1f341, R.drawable.emoji_1f341);
        buf.put(0x1f343, R.drawable.emoji_1f343);
        buf.put(0x1f342, R.drawable.emoji_1f342);
        buf.put(0x1f33f, R.drawable.emoji_1f33f);
        buf.put(0x1f33e, R.drawable.emoji_1f33e);
        buf.put(0x1f344, R.drawable.emoji_1f344);
        buf.put(0x1f335, R.drawable.emoji_1f335);
        buf.put(0x1f334, R.drawable.emoji_1f334);
        buf.put(0x1f332, R.drawable.emoji_1f332);
        buf.put(0x1f333, R.drawable.emoji_1f333);
        buf.put(0x1f330, R.drawable.emoji_1f330);
        buf.put(0x1f331, R.drawable.emoji_1f331);
        buf.put(0x1f33c, R.drawable.emoji_1f33c);
        buf.put(0x1f310, R.drawable.emoji_1f310);
        buf.put(0x1f31e, R.drawable.emoji_1f31e);
        buf.put(0x1f31d, R.drawable.emoji_1f31d);
        buf.put(0x1f31a, R.drawable.emoji_1f31a);
        buf.put(0x1f311, R.drawable.emoji_1f311);
        buf.put(0x1f312, R.drawable.emoji_1f312);
        buf.put(0x1f313, R.drawable.emoji_1f313);
        buf.put(0x1f314, R.drawable.emoji_1f314);
        buf.put(0x1f315, R.drawable.emoji_1f315);
        buf.put(0x1f316, R.drawable.emoji_1f316);
        buf.put(0x1f317, R.drawable.emoji_1f317);
        buf.put(0x1f318, R.drawable.emoji_1f318);
        buf.put(0x1f31c, R.drawable.emoji_1f31c);
        buf.put(0x1f31b, R.drawable.emoji_1f31b);
        buf.put(0x1f319, R.drawable.emoji_1f319);
        buf.put(0x1f30d, R.drawable.emoji_1f30d);
        buf.put(0x1f30e, R.drawable.emoji_1f30e);
        buf.put(0x1f30f, R.drawable.emoji_1f30f);
        buf.put(0x1f30b, R.drawable.emoji_1f30b);
        buf.put(0x1f30c, R.drawable.emoji_1f30c);
        buf.put(0x1f320, R.drawable.emoji_1f320);
        // Four-digit keys such as 0x2b50 and 0x2600 are mixed in after the five-digit ones. In the
        // sorted buffer they come before all of the 0x1f-prefixed keys.
        buf.put(0x2b50, R.drawable.emoji_2b50);
        buf.put(0x2600, R.drawable.emoji_2600);
        buf.put(0x26c5, R.drawable.emoji_26c5);
        buf.put(0x2601, R.drawable.emoji_2601);
        buf.put(0x26a1, R.drawable.emoji_26a1);
        buf.put(0x2614, R.drawable.emoji_2614);
        buf.put(0x2744, R.drawable.emoji_2744);
        buf.put(0x26c4, R.drawable.emoji_26c4);
        buf.put(0x1f300, R.drawable.emoji_1f300);
        buf.put(0x1f301, R.drawable.emoji_1f301);
        buf.put(0x1f308, R.drawable.emoji_1f308);
        // Last put for this group. After it, the buffer holds these keys together with whatever
        // the caller put in before.
        buf.put(0x1f30a, R.drawable.emoji_1f30a);
    }

    /**
     * Third and largest group: 230 puts, matching populateCategory case 3, and so cat2 and
     * getCategory(3). Calling several of these methods on one buffer merges their groups into one
     * int-to-id table. Because SparseIntArray holds one value per key, a key shared by two groups
     * would keep the id from whichever method ran last.
     */
    public static final void addEmojisCategory2(SparseIntArray buf) {
        // Each put finds its slot by binary search over the sorted keys and may shift later
        // entries to make room. The result does not depend on the order of these lines, only the
        // work done while filling does.
        buf.put(0x1f38d, R.drawable.emoji_1f38d);
        buf.put(0x1f49d, R.drawable.emoji_1f49d);
        buf.put(0x1f38e, R.drawable.emoji_1f38e);
        buf.put(0x1f392, R.drawable.emoji_1f392);
        buf.put(0x1f393, R.drawable.emoji_1f393);
        buf.put(0x1f38f, R.drawable.emoji_1f38f);
        buf.put(0x1f386, R.drawable.emoji_1f386);
        buf.put(0x1f387, R.drawable.emoji_1f387);
        buf.put(0x1f390, R.drawable.emoji_1f390);
        buf.put(0x1f391, R.drawable.emoji_1f391);
        buf.put(0x1f383, R.drawable.emoji_1f383);
        buf.put(0x1f47b, R.drawable.emoji_1f47b);
        buf.put(0x1f385, R.drawable.emoji_1f385);
        buf.put(0x1f384, R.drawable.emoji_1f384);
        buf.put(0x1f381, R.drawable.emoji_1f381);
        buf.put(0x1f38b, R.drawable.emoji_1f38b);
        buf.put(0x1f389, R.drawable.emoji_1f389);
        buf.put(0x1f38a, R.drawable.emoji_1f38a);
        buf.put(0x1f388, R.drawable.emoji_1f388);
        buf.put(0x1f38c, R.drawable.emoji_1f38c);
        buf.put(0x1f52e, R.drawable.emoji_1f52e);
        buf.put(0x1f3a5, R.drawable.emoji_1f3a5);
        buf.put(0x1f4f7, R.drawable.emoji_1f4f7);
        buf.put(0x1f4f9, R.drawable.emoji_1f4f9);
        buf.put(0x1f4fc, R.drawable.emoji_1f4fc);
        buf.put(0x1f4bf, R.drawable.emoji_1f4bf);
        buf.put(0x1f4c0, R.drawable.emoji_1f4c0);
        buf.put(0x1f4bd, R.drawable.emoji_1f4bd);
        buf.put(0x1f4be, R.drawable.emoji_1f4be);
        buf.put(0x1f4bb, R.drawable.emoji_1f4bb);
        buf.put(0x1f4f1, R.drawable.emoji_1f4f1);
        buf.put(0x260e, R.drawable.emoji_260e);
        buf.put(0x1f4de, R.drawable.emoji_1f4de);
        buf.put(0x1f4df, R.drawable.emoji_1f4df);
        buf.put(0x1f4e0, R.drawable.emoji_1f4e0);
        buf.put(0x1f4e1, R.drawable.emoji_1f4e1);
        buf.put(0x1f4fa, R.drawable.emoji_1f4fa);
        buf.put(0x1f4fb, R.drawable.emoji_1f4fb);
        buf.put(0x1f508, R.drawable.emoji_1f508);
        buf.put(0x1f509, R.drawable.emoji_1f509);
        buf.put(0x1f50a, R.drawable.emoji_1f50a);
        buf.put(0x1f507, R.drawable.emoji_1f507);
        buf.put(0x1f514, R.drawable.emoji_1f514);
        buf.put(0x1f515, R.drawable.emoji_1f515);
        buf.put(0x1f4e2, R.drawable.emoji_1f4e2);
        buf.put(0x1f4e3, R.drawable.emoji_1f4e3);
        buf.put(0x23f3, R.drawable.emoji_23f3);
        buf.put(0x231b, R.drawable.emoji_231b);
        buf.put(0x23f0, R.drawable.emoji_23f0);
        // After this method fills an empty buffer, keyAt(0) returns 0x231a (8986), the smallest
        // key in the group. It is not 0x1f38d, the first one put, because the buffer orders its
        // keys by number.
        buf.put(0x231a, R.drawable.emoji_231a);
        buf.put(0x1f513, R.drawable.emoji_1f513);
        buf.put(0x1f512, R.drawable.emoji_1f512);
        buf.put(0x1f50f, R.drawable.emoji_1f50f);
        buf.put(0x1f510, R.drawable.emoji_1f510);
        buf.put(0x1f511, R.drawable.emoji_1f511);
        buf.put(0x1f50e, R.drawable.emoji_1f50e);
        buf.put(0x1f4a1, R.drawable.emoji_1f4a1);
        buf.put(0x1f526, R.drawable.emoji_1f526);
        buf.put(0x1f506, R.drawable.emoji_1f506);
        buf.put(0x1f505, R.drawable.emoji_1f505);
        buf.put(0x1f50c, R.drawable.emoji_1f50c);
        buf.put(0x1f50b, R.drawable.emoji_1f50b);
        buf.put(0x1f50d, R.drawable.emoji_1f50d);
        buf.put(0x1f6c1, R.drawable.emoji_1f6c1);
        buf.put(0x1f6c0, R.drawable.emoji_1f6c0);
        buf.put(0x1f6bf, R.drawable.emoji_1f6bf);
        buf.put(0x1f6bd, R.drawable.emoji_1f6bd);
        buf.put(0x1f527, R.drawable.emoji_1f527);
        buf.put(0x1f529, R.drawable.emoji_1f529);
        buf.put(0x1f528, R.drawable.emoji_1f528);
        buf.put(0x1f6aa, R.drawable.emoji_1f6aa);
        buf.put(0x1f6ac, R.drawable.emoji_1f6ac);
        buf.put(0x1f4a3, R.drawable.emoji_1f4a3);
        buf.put(0x1f52b, R.drawable.emoji_1f52b);
        buf.put(0x1f52a, R.drawable.emoji_1f52a);
        buf.put(0x1f48a, R.drawable.emoji_1f48a);
        buf.put(0x1f489, R.drawable.emoji_1f489);
        buf.put(0x1f4b0, R.drawable.emoji_1f4b0);
        buf.put(0x1f4b4, R.drawable.emoji_1f4b4);
        buf.put(0x1f4b5, R.drawable.emoji_1f4b5);
        buf.put(0x1f4b7, R.drawable.emoji_1f4b7);
        buf.put(0x1f4b6, R.drawable.emoji_1f4b6);
        buf.put(0x1f4b3, R.drawable.emoji_1f4b3);
        buf.put(0x1f4b8, R.drawable.emoji_1f4b8);
        buf.put(0x1f4f2, R.drawable.emoji_1f4f2);
        buf.put(0x1f4e7, R.drawable.emoji_1f4e7);
        buf.put(0x1f4e5, R.drawable.emoji_1f4e5);
        buf.put(0x1f4e4, R.drawable.emoji_1f4e4);
        // Four-digit keys such as 0x2709, and later 0x2702, 0x2712 and 0x270f, sit among
        // five-digit ones. Their drawable names keep exactly four hex digits, for example
        // emoji_2709.
        buf.put(0x2709, R.drawable.emoji_2709);
        buf.put(0x1f4e9, R.drawable.emoji_1f4e9);
        buf.put(0x1f4e8, R.drawable.emoji_1f4e8);
        buf.put(0x1f4ef, R.drawable.emoji_1f4ef);
        buf.put(0x1f4eb, R.drawable.emoji_1f4eb);
        buf.put(0x1f4ea, R.drawable.emoji_1f4ea);
        buf.put(0x1f4ec, R.drawable.emoji_1f4ec);
        buf.put(0x1f4ed, R.drawable.emoji_1f4ed);
        buf.put(0x1f4ee, R.drawable.emoji_1f4ee);
        buf.put(0x1f4e6, R.drawable.emoji_1f4e6);
        buf.put(0x1f4dd, R.drawable.emoji_1f4dd);
        buf.put(0x1f4c4, R.drawable.emoji_1f4c4);
        buf.put(0x1f4c3, R.drawable.emoji_1f4c3);
        buf.put(0x1f4d1, R.drawable.emoji_1f4d1);
        buf.put(0x1f4ca, R.drawable.emoji_1f4ca);
        buf.put(0x1f4c8, R.drawable.emoji_1f4c8);
        buf.put(0x1f4c9, R.drawable.emoji_1f4c9);
        buf.put(0x1f4dc, R.drawable.emoji_1f4dc);
        buf.put(0x1f4cb, R.drawable.emoji_1f4cb);
        buf.put(0x1f4c5, R.drawable.emoji_1f4c5);
        buf.put(0x1f4c6, R.drawable.emoji_1f4c6);
        buf.put(0x1f4c7, R.drawable.emoji_1f4c7);
        buf.put(0x1f4c1, R.drawable.emoji_1f4c1);
        buf.put(0x1f4c2, R.drawable.emoji_1f4c2);
        buf.put(0x2702, R.drawable.emoji_2702);
        buf.put(0x1f4cc, R.drawable.emoji_1f4cc);
        buf.put(0x1f4ce, R.drawable.emoji_1f4ce);
        buf.put(0x2712, R.drawable.emoji_2712);
        buf.put(0x270f, R.drawable.emoji_270f);
        buf.put(0x1f4cf, R.drawable.emoji_1f4cf);
        buf.put(0x1f4d0, R.drawable.emoji_1f4d0);
        buf.put(0x1f4d5, R.drawable.emoji_1f4d5);
        buf.put(0x1f4d7, R.drawable.emoji_1f4d7);
        buf.put(0x1f4d8, R.drawable.emoji_1f4d8);
        buf.put(0x1f4d9, R.drawable.emoji_1f4d9);
        buf.put(0x1f4d3, R.drawable.emoji_1f4d3);
        buf.put(0x1f4d4, R.drawable.emoji_1f4d4);
        buf.put(0x1f4d2, R.drawable.emoji_1f4d2);
        buf.put(0x1f4da, R.drawable.emoji_1f4da);
        buf.put(0x1f4d6, R.drawable.emoji_1f4d6);
        buf.put(0x1f516, R.drawable.emoji_1f516);
        buf.put(0x1f4db, R.drawable.emoji_1f4db);
        buf.put(0x1f52c, R.drawable.emoji_1f52c);
        buf.put(0x1f52d, R.drawable.emoji_1f52d);
        buf.put(0x1f4f0, R.drawable.emoji_1f4f0);
        buf.put(0x1f3a8, R.drawable.emoji_1f3a8);
        buf.put(0x1f3ac, R.drawable.emoji_1f3ac);
        buf.put(0x1f3a4, R.drawable.emoji_1f3a4);
        buf.put(0x1f3a7, R.drawable.emoji_1f3a7);
        buf.put(0x1f3bc, R.drawable.emoji_1f3bc);
        buf.put(0x1f3b5, R.drawable.emoji_1f3b5);
        buf.put(0x1f3b6, R.drawable.emoji_1f3b6);
        buf.put(0x1f3b9, R.drawable.emoji_1f3b9);
        buf.put(0x1f3bb, R.drawable.emoji_1f3bb);
        buf.put(0x1f3ba, R.drawable.emoji_1f3ba);
        buf.put(0x1f3b7, R.drawable.emoji_1f3b7);
        buf.put(0x1f3b8, R.drawable.emoji_1f3b8);
        buf.put(0x1f47e, R.drawable.emoji_1f47e);
        buf.put(0x1f3ae, R.drawable.emoji_1f3ae);
        buf.put(0x1f0cf, R.drawable.emoji_1f0cf);
        buf.put(0x1f3b4, R.drawable.emoji_1f3b4);
        buf.put(0x1f004, R.drawable.emoji_1f004);
        buf.put(0x1f3b2, R.drawable.emoji_1f3b2);
        buf.put(0x1f3af, R.drawable.emoji_1f3af);
        buf.put(0x1f3c8, R.drawable.emoji_1f3c8);
        buf.put(0x1f3c0, R.drawable.emoji_1f3c0);
        // 0x26bd and 0x26be are adjacent integers but distinct keys, so each gets its own buffer
        // entry and its own drawable id.
        buf.put(0x26bd, R.drawable.emoji_26bd);
        buf.put(0x26be, R.drawable.emoji_26be);
        buf.put(0x1f3be, R.drawable.emoji_1f3be);
        buf.put(0x1f3b1, R.drawable.emoji_1f3b1);
        buf.put(0x1f3c9, R.drawable.emoji_1f3c9);
        buf.put(0x1f3b3, R.drawable.emoji_1f3b3);
        buf.put(0x26f3, R.drawable.emoji_26f3);
        buf.put(0x1f6b5, R.drawable.emoji_1f6b5);
        buf.put(0x1f6b4, R.drawable.emoji_1f6b4);
        buf.put(0x1f3c1, R.drawable.emoji_1f3c1);
        buf.put(0x1f3c7, R.drawable.emoji_1f3c7);
        buf.put(0x1f3c6, R.drawable.emoji_1f3c6);
        buf.put(0x1f3bf, R.drawable.emoji_1f3bf);
        buf.put(0x1f3c2, R.drawable.emoji_1f3c2);
        buf.put(0x1f3ca, R.drawable.emoji_1f3ca);
        buf.put(0x1f3c4, R.drawable.emoji_1f3c4);
        buf.put(0x1f3a3, R.drawable.emoji_1f3a3);
        buf.put(0x2615, R.drawable.emoji_2615);
        buf.put(0x1f375, R.drawable.emoji_1f375);
        buf.put(0x1f376, R.drawable.emoji_1f376);
        buf.put(0x1f37c, R.drawable.emoji_1f37c);
        buf.put(0x1f37a, R.drawable.emoji_1f37a);
        buf.put(0x1f37b, R.drawable.emoji_1f37b);
        buf.put(0x1f378, R.drawable.emoji_1f378);
        buf.put(0x1f379, R.drawable.emoji_1f379);
        buf.put(0x1f377, R.drawable.emoji_1f377);
        buf.put(0x1f374, R.drawable.emoji_1f374);
        buf.put(0x1f355, R.drawable.emoji_1f355);
        buf.put(0x1f354, R.drawable.emoji_1f354);
        buf.put(0x1f35f, R.drawable.emoji_1f35f);
        buf.put(0x1f357, R.drawable.emoji_1f357);
        buf.put(0x1f356, R.drawable.emoji_1f356);
        buf.put(0x1f35d, R.drawable.emoji_1f35d);
        buf.put(0x1f35b, R.drawable.emoji_1f35b);
        buf.put(0x1f364, R.drawable.emoji_1f364);
        buf.put(0x1f371, R.drawable.emoji_1f371);
        buf.put(0x1f363, R.drawable.emoji_1f363);
        buf.put(0x1f365, R.drawable.emoji_1f365);
        buf.put(0x1f359, R.drawable.emoji_1f359);
        buf.put(0x1f358, R.drawable.emoji_1f358);
        buf.put(0x1f35a, R.drawable.emoji_1f35a);
        buf.put(0x1f35c, R.drawable.emoji_1f35c);
        buf.put(0x1f372, R.drawable.emoji_1f372);
        buf.put(0x1f362, R.drawable.emoji_1f362);
        buf.put(0x1f361, R.drawable.emoji_1f361);
        buf.put(0x1f373, R.drawable.emoji_1f373);
        buf.put(0x1f35e, R.drawable.emoji_1f35e);
        buf.put(0x1f369, R.drawable.emoji_1f369);
        buf.put(0x1f36e, R.drawable.emoji_1f36e);
        buf.put(0x1f366, R.drawable.emoji_1f366);
        buf.put(0x1f368, R.drawable.emoji_1f368);
        buf.put(0x1f367, R.drawable.emoji_1f367);
        buf.put(0x1f382, R.drawable.emoji_1f382);
        buf.put(0x1f370, R.drawable.emoji_1f370);
        buf.put(0x1f36a, R.drawable.emoji_1f36a);
        buf.put(0x1f36b, R.drawable.emoji_1f36b);
        buf.put(0x1f36c, R.drawable.emoji_1f36c);
        buf.put(0x1f36d, R.drawable.emoji_1f36d);
        buf.put(0x1f36f, R.drawable.emoji_1f36f);
        buf.put(0x1f34e, R.drawable.emoji_1f34e);
        buf.put(0x1f34f, R.drawable.emoji_1f34f);
        buf.put(0x1f34a, R.drawable.emoji_1f34a);
        buf.put(0x1f34b, R.drawable.emoji_1f34b);
        buf.put(0x1f352, R.drawable.emoji_1f352);
        buf.put(0x1f347, R.drawable.emoji_1f347);
        buf.put(0x1f349, R.drawable.emoji_1f349);
        buf.put(0x1f353, R.drawable.emoji_1f353);
        buf.put(0x1f351, R.drawable.emoji_1f351);
        buf.put(0x1f348, R.drawable.emoji_1f348);
        buf.put(0x1f34c, R.drawable.emoji_1f34c);
        buf.put(0x1f350, R.drawable.emoji_1f350);
        buf.put(0x1f34d, R.drawable.emoji_1f34d);
        buf.put(0x1f360, R.drawable.emoji_1f360);
        buf.put(0x1f346, R.drawable.emoji_1f346);
        buf.put(0x1f345, R.drawable.emoji_1f345);
        // Final put for the third group, matching the last item in populateCategory case 3.
        buf.put(0x1f33d, R.drawable.emoji_1f33d);
    }

    /**
     * Fourth group: 91 puts, one for every single-integer item in populateCategory case 4, in the
     * same order. The ten items at the end of that case are built from two integers and have no
     * put here. A buffer filled by this method alone lacks them, while getCategory(4) and
     * getEmojiItem can return them.
     */
    public static final void addEmojisCategory3(SparseIntArray buf) {
        // The first put uses the same key that cat3 iterates first. The buffer's own index 0,
        // however, holds its smallest key, not this one.
        buf.put(0x1f3e0, R.drawable.emoji_1f3e0);
        buf.put(0x1f3e1, R.drawable.emoji_1f3e1);
        buf.put(0x1f3eb, R.drawable.emoji_1f3eb);
        buf.put(0x1f3e2, R.drawable.emoji_1f3e2);
        buf.put(0x1f3e3, R.drawable.emoji_1f3e3);
        buf.put(0x1f3e5, R.drawable.emoji_1f3e5);
        buf.put(0x1f3e6, R.drawable.emoji_1f3e6);
        buf.put(0x1f3ea, R.drawable.emoji_1f3ea);
        buf.put(0x1f3e9, R.drawable.emoji_1f3e9);
        buf.put(0x1f3e8, R.drawable.emoji_1f3e8);
        buf.put(0x1f492, R.drawable.emoji_1f492);
        // Four-digit keys in this group include 0x26ea (9962), 0x26fa, 0x26f2, 0x26f5, 0x2693,
        // 0x2708, 0x26a0, 0x26fd and 0x2668. In a buffer filled only here, keyAt(0) is 0x2668, the
        // smallest of them.
        buf.put(0x26ea, R.drawable.emoji_26ea);
        buf.put(0x1f3ec, R.drawable.emoji_1f3ec);
        buf.put(0x1f3e4, R.drawable.emoji_1f3e4);
        buf.put(0x1f307, R.drawable.emoji_1f307);
        buf.put(0x1f306, R.drawable.emoji_1f306);
        buf.put(0x1f3ef, R.drawable.emoji_1f3ef);
        buf.put(0x1f3f0, R.drawable.emoji_1f3f0);
        buf.put(0x26fa, R.drawable.emoji_26fa);
        buf.put(0x1f3ed, R.drawable.emoji_1f3ed);
        buf.put(0x1f5fc, R.drawable.emoji_1f5fc);
        buf.put(0x1f5fe, R.drawable.emoji_1f5fe);
        buf.put(0x1f5fb, R.drawable.emoji_1f5fb);
        buf.put(0x1f304, R.drawable.emoji_1f304);
        buf.put(0x1f305, R.drawable.emoji_1f305);
        buf.put(0x1f303, R.drawable.emoji_1f303);
        buf.put(0x1f5fd, R.drawable.emoji_1f5fd);
        buf.put(0x1f309, R.drawable.emoji_1f309);
        buf.put(0x1f3a0, R.drawable.emoji_1f3a0);
        buf.put(0x1f3a1, R.drawable.emoji_1f3a1);
        buf.put(0x26f2, R.drawable.emoji_26f2);
        buf.put(0x1f3a2, R.drawable.emoji_1f3a2);
        buf.put(0x1f6a2, R.drawable.emoji_1f6a2);
        buf.put(0x26f5, R.drawable.emoji_26f5);
        buf.put(0x1f6a4, R.drawable.emoji_1f6a4);
        buf.put(0x1f6a3, R.drawable.emoji_1f6a3);
        buf.put(0x2693, R.drawable.emoji_2693);
        buf.put(0x1f680, R.drawable.emoji_1f680);
        buf.put(0x2708, R.drawable.emoji_2708);
        buf.put(0x1f4ba, R.drawable.emoji_1f4ba);
        buf.put(0x1f681, R.drawable.emoji_1f681);
        buf.put(0x1f682, R.drawable.emoji_1f682);
        buf.put(0x1f68a, R.drawable.emoji_1f68a);
        buf.put(0x1f689, R.drawable.emoji_1f689);
        buf.put(0x1f69e, R.drawable.emoji_1f69e);
        buf.put(0x1f686, R.drawable.emoji_1f686);
        buf.put(0x1f684, R.drawable.emoji_1f684);
        buf.put(0x1f685, R.drawable.emoji_1f685);
        buf.put(0x1f688, R.drawable.emoji_1f688);
        buf.put(0x1f687, R.drawable.emoji_1f687);
        buf.put(0x1f69d, R.drawable.emoji_1f69d);
        buf.put(0x1f68b, R.drawable.emoji_1f68b);
        buf.put(0x1f683, R.drawable.emoji_1f683);
        buf.put(0x1f68e, R.drawable.emoji_1f68e);
        buf.put(0x1f68c, R.drawable.emoji_1f68c);
        buf.put(0x1f68d, R.drawable.emoji_1f68d);
        buf.put(0x1f699, R.drawable.emoji_1f699);
        buf.put(0x1f698, R.drawable.emoji_1f698);
        buf.put(0x1f697, R.drawable.emoji_1f697);
        buf.put(0x1f695, R.drawable.emoji_1f695);
        buf.put(0x1f696, R.drawable.emoji_1f696);
        buf.put(0x1f69b, R.drawable.emoji_1f69b);
        buf.put(0x1f69a, R.drawable.emoji_1f69a);
        buf.put(0x1f6a8, R.drawable.emoji_1f6a8);
        buf.put(0x1f693, R.drawable.emoji_1f693);
        buf.put(0x1f694, R.drawable.emoji_1f694);
        buf.put(0x1f692, R.drawable.emoji_1f692);
        buf.put(0x1f691, R.drawable.emoji_1f691);
        buf.put(0x1f690, R.drawable.emoji_1f690);
        buf.put(0x1f6b2, R.drawable.emoji_1f6b2);
        buf.put(0x1f6a1, R.drawable.emoji_1f6a1);
        buf.put(0x1f69f, R.drawable.emoji_1f69f);
        buf.put(0x1f6a0, R.drawable.emoji_1f6a0);
        buf.put(0x1f69c, R.drawable.emoji_1f69c);
        buf.put(0x1f488, R.drawable.emoji_1f488);
        buf.put(0x1f68f, R.drawable.emoji_1f68f);
        buf.put(0x1f3ab, R.drawable.emoji_1f3ab);
        buf.put(0x1f6a6, R.drawable.emoji_1f6a6);
        buf.put(0x1f6a5, R.drawable.emoji_1f6a5);
        buf.put(0x26a0, R.drawable.emoji_26a0);
        buf.put(0x1f6a7, R.drawable.emoji_1f6a7);
        buf.put(0x1f530, R.drawable.emoji_1f530);
        buf.put(0x26fd, R.drawable.emoji_26fd);
        buf.put(0x1f3ee, R.drawable.emoji_1f3ee);
        buf.put(0x1f3b0, R.drawable.emoji_1f3b0);
        buf.put(0x2668, R.drawable.emoji_2668);
        buf.put(0x1f5ff, R.drawable.emoji_1f5ff);
        buf.put(0x1f3aa, R.drawable.emoji_1f3aa);
        buf.put(0x1f3ad, R.drawable.emoji_1f3ad);
        buf.put(0x1f4cd, R.drawable.emoji_1f4cd);
        // Last single-integer entry of the fourth group. In populateCategory case 4, the
        // two-integer items follow this key, but this method ends here.
        buf.put(0x1f6a9, R.drawable.emoji_1f6a9);
    }

    /**
     * Fifth group: 198 puts, covering the single-integer items of populateCategory case 5 in their
     * order there. The eleven items built from two integers in that case are not copied. Like the
     * others, this method is public and independent of cat4, so it can run before, after or
     * without getCategory(5).
     */
    public static final void addEmojisCategory4(SparseIntArray buf) {
        // This first put corresponds to the eleventh item of populateCategory case 5, because the
        // ten two-integer items that open that case have no put here.
        buf.put(0x1f51f, R.drawable.emoji_1f51f);
        buf.put(0x1f522, R.drawable.emoji_1f522);
        buf.put(0x1f523, R.drawable.emoji_1f523);
        buf.put(0x2b06, R.drawable.emoji_2b06);
        buf.put(0x2b07, R.drawable.emoji_2b07);
        buf.put(0x2b05, R.drawable.emoji_2b05);
        buf.put(0x27a1, R.drawable.emoji_27a1);
        buf.put(0x1f520, R.drawable.emoji_1f520);
        buf.put(0x1f521, R.drawable.emoji_1f521);
        buf.put(0x1f524, R.drawable.emoji_1f524);
        buf.put(0x2197, R.drawable.emoji_2197);
        buf.put(0x2196, R.drawable.emoji_2196);
        buf.put(0x2198, R.drawable.emoji_2198);
        buf.put(0x2199, R.drawable.emoji_2199);
        buf.put(0x2194, R.drawable.emoji_2194);
        buf.put(0x2195, R.drawable.emoji_2195);
        buf.put(0x1f504, R.drawable.emoji_1f504);
        buf.put(0x25c0, R.drawable.emoji_25c0);
        buf.put(0x25b6, R.drawable.emoji_25b6);
        buf.put(0x1f53c, R.drawable.emoji_1f53c);
        buf.put(0x1f53d, R.drawable.emoji_1f53d);
        buf.put(0x21a9, R.drawable.emoji_21a9);
        buf.put(0x21aa, R.drawable.emoji_21aa);
        buf.put(0x2139, R.drawable.emoji_2139);
        buf.put(0x23ea, R.drawable.emoji_23ea);
        buf.put(0x23e9, R.drawable.emoji_23e9);
        buf.put(0x23eb, R.drawable.emoji_23eb);
        buf.put(0x23ec, R.drawable.emoji_23ec);
        buf.put(0x2935, R.drawable.emoji_2935);
        buf.put(0x2934, R.drawable.emoji_2934);
        buf.put(0x1f197, R.drawable.emoji_1f197);
        buf.put(0x1f500, R.drawable.emoji_1f500);
        buf.put(0x1f501, R.drawable.emoji_1f501);
        buf.put(0x1f502, R.drawable.emoji_1f502);
        buf.put(0x1f195, R.drawable.emoji_1f195);
        buf.put(0x1f199, R.drawable.emoji_1f199);
        buf.put(0x1f192, R.drawable.emoji_1f192);
        buf.put(0x1f193, R.drawable.emoji_1f193);
        buf.put(0x1f196, R.drawable.emoji_1f196);
        buf.put(0x1f4f6, R.drawable.emoji_1f4f6);
        buf.put(0x1f3a6, R.drawable.emoji_1f3a6);
        buf.put(0x1f201, R.drawable.emoji_1f201);
        buf.put(0x1f22f, R.drawable.emoji_1f22f);
        buf.put(0x1f233, R.drawable.emoji_1f233);
        buf.put(0x1f235, R.drawable.emoji_1f235);
        buf.put(0x1f234, R.drawable.emoji_1f234);
        buf.put(0x1f232, R.drawable.emoji_1f232);
        buf.put(0x1f250, R.drawable.emoji_1f250);
        buf.put(0x1f239, R.drawable.emoji_1f239);
        buf.put(0x1f23a, R.drawable.emoji_1f23a);
        buf.put(0x1f236, R.drawable.emoji_1f236);
        buf.put(0x1f21a, R.drawable.emoji_1f21a);
        buf.put(0x1f6bb, R.drawable.emoji_1f6bb);
        buf.put(0x1f6b9, R.drawable.emoji_1f6b9);
        buf.put(0x1f6ba, R.drawable.emoji_1f6ba);
        buf.put(0x1f6bc, R.drawable.emoji_1f6bc);
        buf.put(0x1f6be, R.drawable.emoji_1f6be);
        buf.put(0x1f6b0, R.drawable.emoji_1f6b0);
        buf.put(0x1f6ae, R.drawable.emoji_1f6ae);
        buf.put(0x1f17f, R.drawable.emoji_1f17f);
        buf.put(0x267f, R.drawable.emoji_267f);
        buf.put(0x1f6ad, R.drawable.emoji_1f6ad);
        buf.put(0x1f237, R.drawable.emoji_1f237);
        buf.put(0x1f238, R.drawable.emoji_1f238);
        buf.put(0x1f202, R.drawable.emoji_1f202);
        // 0x24c2 is a four-digit key, like the arrow-range keys above it. All keys here are
        // written as hex literals whose digits, padded to four, form the drawable name.
        buf.put(0x24c2, R.drawable.emoji_24c2);
        buf.put(0x1f6c2, R.drawable.emoji_1f6c2);
        buf.put(0x1f6c4, R.drawable.emoji_1f6c4);
        buf.put(0x1f6c5, R.drawable.emoji_1f6c5);
        buf.put(0x1f6c3, R.drawable.emoji_1f6c3);
        buf.put(0x1f251, R.drawable.emoji_1f251);
        buf.put(0x3299, R.drawable.emoji_3299);
        buf.put(0x3297, R.drawable.emoji_3297);
        buf.put(0x1f191, R.drawable.emoji_1f191);
        buf.put(0x1f198, R.drawable.emoji_1f198);
        buf.put(0x1f194, R.drawable.emoji_1f194);
        buf.put(0x1f6ab, R.drawable.emoji_1f6ab);
        buf.put(0x1f51e, R.drawable.emoji_1f51e);
        buf.put(0x1f4f5, R.drawable.emoji_1f4f5);
        buf.put(0x1f6af, R.drawable.emoji_1f6af);
        buf.put(0x1f6b1, R.drawable.emoji_1f6b1);
        buf.put(0x1f6b3, R.drawable.emoji_1f6b3);
        buf.put(0x1f6b7, R.drawable.emoji_1f6b7);
        buf.put(0x1f6b8, R.drawable.emoji_1f6b8);
        buf.put(0x26d4, R.drawable.emoji_26d4);
        buf.put(0x2733, R.drawable.emoji_2733);
        buf.put(0x2747, R.drawable.emoji_2747);
        buf.put(0x274e, R.drawable.emoji_274e);
        buf.put(0x2705, R.drawable.emoji_2705);
        buf.put(0x2734, R.drawable.emoji_2734);
        buf.put(0x1f49f, R.drawable.emoji_1f49f);
        buf.put(0x1f19a, R.drawable.emoji_1f19a);
        buf.put(0x1f4f3, R.drawable.emoji_1f4f3);
        buf.put(0x1f4f4, R.drawable.emoji_1f4f4);
        buf.put(0x1f170, R.drawable.emoji_1f170);
        buf.put(0x1f171, R.drawable.emoji_1f171);
        buf.put(0x1f18e, R.drawable.emoji_1f18e);
        buf.put(0x1f17e, R.drawable.emoji_1f17e);
        buf.put(0x1f4a0, R.drawable.emoji_1f4a0);
        buf.put(0x27bf, R.drawable.emoji_27bf);
        buf.put(0x267b, R.drawable.emoji_267b);
        buf.put(0x2648, R.drawable.emoji_2648);
        buf.put(0x2649, R.drawable.emoji_2649);
        buf.put(0x264a, R.drawable.emoji_264a);
        buf.put(0x264b, R.drawable.emoji_264b);
        buf.put(0x264c, R.drawable.emoji_264c);
        buf.put(0x264d, R.drawable.emoji_264d);
        buf.put(0x264e, R.drawable.emoji_264e);
        buf.put(0x264f, R.drawable.emoji_264f);
        buf.put(0x2650, R.drawable.emoji_2650);
        buf.put(0x2651, R.drawable.emoji_2651);
        buf.put(0x2652, R.drawable.emoji_2652);
        buf.put(0x2653, R.drawable.emoji_2653);
        buf.put(0x26ce, R.drawable.emoji_26ce);
        buf.put(0x1f52f, R.drawable.emoji_1f52f);
        buf.put(0x1f3e7, R.drawable.emoji_1f3e7);
        buf.put(0x1f4b9, R.drawable.emoji_1f4b9);
        buf.put(0x1f4b2, R.drawable.emoji_1f4b2);
        buf.put(0x1f4b1, R.drawable.emoji_1f4b1);
        // 0x00a9 is 169 in decimal and the smallest key this method writes. In a buffer filled
        // only here, keyAt(0) returns it even though it is put well past the middle. Its resource
        // name pads the hex to four digits, emoji_00a9, and 0x00ae next to it follows the same
        // rule.
        buf.put(0x00a9, R.drawable.emoji_00a9);
        buf.put(0x00ae, R.drawable.emoji_00ae);
        buf.put(0x2122, R.drawable.emoji_2122);
        buf.put(0x274c, R.drawable.emoji_274c);
        buf.put(0x203c, R.drawable.emoji_203c);
        buf.put(0x2049, R.drawable.emoji_2049);
        buf.put(0x2757, R.drawable.emoji_2757);
        buf.put(0x2753, R.drawable.emoji_2753);
        buf.put(0x2755, R.drawable.emoji_2755);
        buf.put(0x2754, R.drawable.emoji_2754);
        buf.put(0x2b55, R.drawable.emoji_2b55);
        buf.put(0x1f51d, R.drawable.emoji_1f51d);
        buf.put(0x1f51a, R.drawable.emoji_1f51a);
        buf.put(0x1f519, R.drawable.emoji_1f519);
        buf.put(0x1f51b, R.drawable.emoji_1f51b);
        buf.put(0x1f51c, R.drawable.emoji_1f51c);
        buf.put(0x1f503, R.drawable.emoji_1f503);
        // The keys from 0x1f550 to 0x1f567 are put out of numeric order, starting with 0x1f55b and
        // 0x1f567. SparseIntArray stores them sorted, so the buffer's index order differs from the
        // order of these calls.
        buf.put(0x1f55b, R.drawable.emoji_1f55b);
        buf.put(0x1f567, R.drawable.emoji_1f567);
        buf.put(0x1f550, R.drawable.emoji_1f550);
        buf.put(0x1f55c, R.drawable.emoji_1f55c);
        buf.put(0x1f551, R.drawable.emoji_1f551);
        buf.put(0x1f55d, R.drawable.emoji_1f55d);
        buf.put(0x1f552, R.drawable.emoji_1f552);
        buf.put(0x1f55e, R.drawable.emoji_1f55e);
        buf.put(0x1f553, R.drawable.emoji_1f553);
        buf.put(0x1f55f, R.drawable.emoji_1f55f);
        buf.put(0x1f554, R.drawable.emoji_1f554);
        buf.put(0x1f560, R.drawable.emoji_1f560);
        buf.put(0x1f555, R.drawable.emoji_1f555);
        buf.put(0x1f556, R.drawable.emoji_1f556);
        buf.put(0x1f557, R.drawable.emoji_1f557);
        buf.put(0x1f558, R.drawable.emoji_1f558);
        buf.put(0x1f559, R.drawable.emoji_1f559);
        buf.put(0x1f55a, R.drawable.emoji_1f55a);
        buf.put(0x1f561, R.drawable.emoji_1f561);
        buf.put(0x1f562, R.drawable.emoji_1f562);
        buf.put(0x1f563, R.drawable.emoji_1f563);
        buf.put(0x1f564, R.drawable.emoji_1f564);
        buf.put(0x1f565, R.drawable.emoji_1f565);
        buf.put(0x1f566, R.drawable.emoji_1f566);
        buf.put(0x2716, R.drawable.emoji_2716);
        buf.put(0x2795, R.drawable.emoji_2795);
        buf.put(0x2796, R.drawable.emoji_2796);
        buf.put(0x2797, R.drawable.emoji_2797);
        // These four keys are put as 0x2660, 0x2665, 0x2663 and 0x2666. In the buffer they sort as
        // 0x2660, 0x2663, 0x2665, 0x2666.
        buf.put(0x2660, R.drawable.emoji_2660);
        buf.put(0x2665, R.drawable.emoji_2665);
        buf.put(0x2663, R.drawable.emoji_2663);
        buf.put(0x2666, R.drawable.emoji_2666);
        buf.put(0x1f4ae, R.drawable.emoji_1f4ae);
        buf.put(0x1f4af, R.drawable.emoji_1f4af);
        buf.put(0x2714, R.drawable.emoji_2714);
        buf.put(0x2611, R.drawable.emoji_2611);
        buf.put(0x1f518, R.drawable.emoji_1f518);
        buf.put(0x1f517, R.drawable.emoji_1f517);
        buf.put(0x27b0, R.drawable.emoji_27b0);
        buf.put(0x3030, R.drawable.emoji_3030);
        buf.put(0x303d, R.drawable.emoji_303d);
        buf.put(0x1f531, R.drawable.emoji_1f531);
        buf.put(0x25fc, R.drawable.emoji_25fc);
        buf.put(0x25fb, R.drawable.emoji_25fb);
        buf.put(0x25fe, R.drawable.emoji_25fe);
        buf.put(0x25fd, R.drawable.emoji_25fd);
        buf.put(0x25aa, R.drawable.emoji_25aa);
        buf.put(0x25ab, R.drawable.emoji_25ab);
        buf.put(0x1f53a, R.drawable.emoji_1f53a);
        buf.put(0x1f532, R.drawable.emoji_1f532);
        buf.put(0x1f533, R.drawable.emoji_1f533);
        buf.put(0x26ab, R.drawable.emoji_26ab);
        buf.put(0x26aa, R.drawable.emoji_26aa);
        buf.put(0x1f534, R.drawable.emoji_1f534);
        buf.put(0x1f535, R.drawable.emoji_1f535);
        buf.put(0x1f53b, R.drawable.emoji_1f53b);
        buf.put(0x2b1c, R.drawable.emoji_2b1c);
        buf.put(0x2b1b, R.drawable.emoji_2b1b);
        buf.put(0x1f536, R.drawable.emoji_1f536);
        buf.put(0x1f537, R.drawable.emoji_1f537);
        buf.put(0x1f538, R.drawable.emoji_1f538);
        // Last put. There is no clearing step, so these entries stay merged with the caller's
        // earlier contents.
        buf.put(0x1f539, R.drawable.emoji_1f539);
    }

    /**
     * Builds one group's LinkedHashMap from scratch and stores it in that group's field: case n
     * fills cat(n-1). It assigns a new map unconditionally, so it is reached only when the field
     * is null, which the getCategoryN methods and checkCategoryPopulated check first. Calling it
     * again would swap in a new map with new EmojiItem objects while earlier callers kept the old
     * one. Every item goes through addEmojiItem, so each key is the item's getValue string and
     * each map's order is the order of the lines below.
     */
    private static void populateCategory(int category) {
        switch (category) {
            // Case 1 builds cat0, the group returned by getCategory(1) and searched first by
            // getEmojiItem.
            case 1:
                // A fresh map replaces cat0. It is assigned before the items are added, so the
                // field is non-null from this point on.
                cat0 = new LinkedHashMap<>();
                // Each item comes from EmojiItem's two-argument constructor, an integer and a
                // drawable resource id. The same pairs appear as key and value in
                // addEmojisCategory0, so changing a line here without the matching put there
                // leaves the map and the buffer disagreeing.
                addEmojiItem(cat0, new EmojiItem(0x1f604, R.drawable.emoji_1f604));
                addEmojiItem(cat0, new EmojiItem(0x1f603, R.drawable.emoji_1f603));
                addEmojiItem(cat0, new EmojiItem(0x1f600, R.drawable.emoji_1f600));
                addEmojiItem(cat0, new EmojiItem(0x1f60a, R.drawable.emoji_1f60a));
                // A position in this list is a position in the map: this item iterates fifth in
                // cat0, after the four items added before it, because addEmojiItem keeps insertion
                // order.
                addEmojiItem(cat0, new EmojiItem(0x263a, R.drawable.emoji_263a));
                addEmojiItem(cat0, new EmojiItem(0x1f609, R.drawable.emoji_1f609));
                addEmojiItem(cat0, new EmojiItem(0x1f60d, R.drawable.emoji_1f60d));
                addEmojiItem(cat0, new EmojiItem(0x1f618, R.drawable.emoji_1f618));
                addEmojiItem(cat0, new EmojiItem(0x1f61a, R.drawable.emoji_1f61a));
                addEmojiItem(cat0, new EmojiItem(0x1f617, R.drawable.emoji_1f617));
                addEmojiItem(cat0, new EmojiItem(0x1f619, R.drawable.emoji_1f619));
                addEmojiItem(cat0, new EmojiItem(0x1f61c, R.drawable.emoji_1f61c));
                addEmojiItem(cat0, new EmojiItem(0x1f61d, R.drawable.emoji_1f61d));
                addEmojiItem(cat0, new EmojiItem(0x1f61b, R.drawable.emoji_1f61b));
                addEmojiItem(cat0, new EmojiItem(0x1f633, R.drawable.emoji_1f633));
                addEmojiItem(cat0, new EmojiItem(0x1f601, R.drawable.emoji_1f601));
                addEmojiItem(cat0, new EmojiItem(0x1f614, R.drawable.emoji_1f614));
                addEmojiItem(cat0, new EmojiItem(0x1f60c, R.drawable.emoji_1f60c));
                addEmojiItem(cat0, new EmojiItem(0x1f612, R.drawable.emoji_1f612));
                addEmojiItem(cat0, new EmojiItem(0x1f61e, R.drawable.emoji_1f61e));
                addEmojiItem(cat0, new EmojiItem(0x1f623, R.drawable.emoji_1f623));
                addEmojiItem(cat0, new EmojiItem(0x1f622, R.drawable.emoji_1f622));
                addEmojiItem(cat0, new EmojiItem(0x1f602, R.drawable.emoji_1f602));
                addEmojiItem(cat0, new EmojiItem(0x1f62d, R.drawable.emoji_1f62d));
                addEmojiItem(cat0, new EmojiItem(0x1f62a, R.drawable.emoji_1f62a));
                addEmojiItem(cat0, new EmojiItem(0x1f625, R.drawable.emoji_1f625));
                addEmojiItem(cat0, new EmojiItem(0x1f630, R.drawable.emoji_1f630));
                addEmojiItem(cat0, new EmojiItem(0x1f605, R.drawable.emoji_1f605));
                addEmojiItem(cat0, new EmojiItem(0x1f613, R.drawable.emoji_1f613));
                addEmojiItem(cat0, new EmojiItem(0x1f629, R.drawable.emoji_1f629));
                addEmojiItem(cat0, new EmojiItem(0x1f62b, R.drawable.emoji_1f62b));
                addEmojiItem(cat0, new EmojiItem(0x1f628, R.drawable.emoji_1f628));
                addEmojiItem(cat0, new EmojiItem(0x1f631, R.drawable.emoji_1f631));
                addEmojiItem(cat0, new EmojiItem(0x1f620, R.drawable.emoji_1f620));
                addEmojiItem(cat0, new EmojiItem(0x1f621, R.drawable.emoji_1f621));
                addEmojiItem(cat0, new EmojiItem(0x1f624, R.drawable.emoji_1f624));
                addEmojiItem(cat0, new EmojiItem(0x1f616, R.drawable.emoji_1f616));
                addEmojiItem(cat0, new EmojiItem(0x1f606, R.drawable.emoji_1f606));
                addEmojiItem(cat0, new EmojiItem(0x1f60b, R.drawable.emoji_1f60b));
                addEmojiItem(cat0, new EmojiItem(0x1f637, R.drawable.emoji_1f637));
                addEmojiItem(cat0, new EmojiItem(0x1f60e, R.drawable.emoji_1f60e));
                addEmojiItem(cat0, new EmojiItem(0x1f634, R.drawable.emoji_1f634));
                addEmojiItem(cat0, new EmojiItem(0x1f635, R.drawable.emoji_1f635));
                addEmojiItem(cat0, new EmojiItem(0x1f632, R.drawable.emoji_1f632));
                addEmojiItem(cat0, new EmojiItem(0x1f61f, R.drawable.emoji_1f61f));
                addEmojiItem(cat0, new EmojiItem(0x1f626, R.drawable.emoji_1f626));
                addEmojiItem(cat0, new EmojiItem(0x1f627, R.drawable.emoji_1f627));
                addEmojiItem(cat0, new EmojiItem(0x1f608, R.drawable.emoji_1f608));
                addEmojiItem(cat0, new EmojiItem(0x1f47f, R.drawable.emoji_1f47f));
                addEmojiItem(cat0, new EmojiItem(0x1f62e, R.drawable.emoji_1f62e));
                addEmojiItem(cat0, new EmojiItem(0x1f62c, R.drawable.emoji_1f62c));
                addEmojiItem(cat0, new EmojiItem(0x1f610, R.drawable.emoji_1f610));
                addEmojiItem(cat0, new EmojiItem(0x1f615, R.drawable.emoji_1f615));
                addEmojiItem(cat0, new EmojiItem(0x1f62f, R.drawable.emoji_1f62f));
                addEmojiItem(cat0, new EmojiItem(0x1f636, R.drawable.emoji_1f636));
                addEmojiItem(cat0, new EmojiItem(0x1f607, R.drawable.emoji_1f607));
                addEmojiItem(cat0, new EmojiItem(0x1f60f, R.drawable.emoji_1f60f));
                addEmojiItem(cat0, new EmojiItem(0x1f611, R.drawable.emoji_1f611));
                addEmojiItem(cat0, new EmojiItem(0x1f472, R.drawable.emoji_1f472));
                addEmojiItem(cat0, new EmojiItem(0x1f473, R.drawable.emoji_1f473));
                addEmojiItem(cat0, new EmojiItem(0x1f46e, R.drawable.emoji_1f46e));
                // Each EmojiItem here is created once per build. Since cat0 is built once and
                // reused, an item obtained through getCategory(1) and the same item found by
                // getEmojiItem are one and the same object.
                addEmojiItem(cat0, new EmojiItem(0x1f477, R.drawable.emoji_1f477));
                addEmojiItem(cat0, new EmojiItem(0x1f482, R.drawable.emoji_1f482));
                addEmojiItem(cat0, new EmojiItem(0x1f476, R.drawable.emoji_1f476));
                addEmojiItem(cat0, new EmojiItem(0x1f466, R.drawable.emoji_1f466));
                addEmojiItem(cat0, new EmojiItem(0x1f467, R.drawable.emoji_1f467));
                addEmojiItem(cat0, new EmojiItem(0x1f468, R.drawable.emoji_1f468));
                addEmojiItem(cat0, new EmojiItem(0x1f469, R.drawable.emoji_1f469));
                addEmojiItem(cat0, new EmojiItem(0x1f474, R.drawable.emoji_1f474));
                addEmojiItem(cat0, new EmojiItem(0x1f475, R.drawable.emoji_1f475));
                addEmojiItem(cat0, new EmojiItem(0x1f471, R.drawable.emoji_1f471));
                addEmojiItem(cat0, new EmojiItem(0x1f47c, R.drawable.emoji_1f47c));
                addEmojiItem(cat0, new EmojiItem(0x1f478, R.drawable.emoji_1f478));
                addEmojiItem(cat0, new EmojiItem(0x1f63a, R.drawable.emoji_1f63a));
                addEmojiItem(cat0, new EmojiItem(0x1f638, R.drawable.emoji_1f638));
                addEmojiItem(cat0, new EmojiItem(0x1f63b, R.drawable.emoji_1f63b));
                addEmojiItem(cat0, new EmojiItem(0x1f63d, R.drawable.emoji_1f63d));
                addEmojiItem(cat0, new EmojiItem(0x1f63c, R.drawable.emoji_1f63c));
                addEmojiItem(cat0, new EmojiItem(0x1f640, R.drawable.emoji_1f640));
                addEmojiItem(cat0, new EmojiItem(0x1f63f, R.drawable.emoji_1f63f));
                addEmojiItem(cat0, new EmojiItem(0x1f639, R.drawable.emoji_1f639));
                addEmojiItem(cat0, new EmojiItem(0x1f63e, R.drawable.emoji_1f63e));
                addEmojiItem(cat0, new EmojiItem(0x1f479, R.drawable.emoji_1f479));
                addEmojiItem(cat0, new EmojiItem(0x1f47a, R.drawable.emoji_1f47a));
                addEmojiItem(cat0, new EmojiItem(0x1f648, R.drawable.emoji_1f648));
                addEmojiItem(cat0, new EmojiItem(0x1f649, R.drawable.emoji_1f649));
                addEmojiItem(cat0, new EmojiItem(0x1f64a, R.drawable.emoji_1f64a));
                addEmojiItem(cat0, new EmojiItem(0x1f480, R.drawable.emoji_1f480));
                addEmojiItem(cat0, new EmojiItem(0x1f47d, R.drawable.emoji_1f47d));
                addEmojiItem(cat0, new EmojiItem(0x1f4a9, R.drawable.emoji_1f4a9));
                addEmojiItem(cat0, new EmojiItem(0x1f525, R.drawable.emoji_1f525));
                addEmojiItem(cat0, new EmojiItem(0x2728, R.drawable.emoji_2728));
                addEmojiItem(cat0, new EmojiItem(0x1f31f, R.drawable.emoji_1f31f));
                addEmojiItem(cat0, new EmojiItem(0x1f4ab, R.drawable.emoji_1f4ab));
                addEmojiItem(cat0, new EmojiItem(0x1f4a5, R.drawable.emoji_1f4a5));
                addEmojiItem(cat0, new EmojiItem(0x1f4a2, R.drawable.emoji_1f4a2));
                addEmojiItem(cat0, new EmojiItem(0x1f4a6, R.drawable.emoji_1f4a6));
                addEmojiItem(cat0, new EmojiItem(0x1f4a7, R.drawable.emoji_1f4a7));
                addEmojiItem(cat0, new EmojiItem(0x1f4a4, R.drawable.emoji_1f4a4));
                addEmojiItem(cat0, new EmojiItem(0x1f4a8, R.drawable.emoji_1f4a8));
                addEmojiItem(cat0, new EmojiItem(0x1f442, R.drawable.emoji_1f442));
                addEmojiItem(cat0, new EmojiItem(0x1f440, R.drawable.emoji_1f440));
                addEmojiItem(cat0, new EmojiItem(0x1f443, R.drawable.emoji_1f443));
                addEmojiItem(cat0, new EmojiItem(0x1f445, R.drawable.emoji_1f445));
                addEmojiItem(cat0, new EmojiItem(0x1f444, R.drawable.emoji_1f444));
                addEmojiItem(cat0, new EmojiItem(0x1f44d, R.drawable.emoji_1f44d));
                addEmojiItem(cat0, new EmojiItem(0x1f44e, R.drawable.emoji_1f44e));
                addEmojiItem(cat0, new EmojiItem(0x1f44c, R.drawable.emoji_1f44c));
                addEmojiItem(cat0, new EmojiItem(0x1f44a, R.drawable.emoji_1f44a));
                addEmojiItem(cat0, new EmojiItem(0x270a, R.drawable.emoji_270a));
                addEmojiItem(cat0, new EmojiItem(0x270c, R.drawable.emoji_270c));
                // If a new item's getValue equals an earlier item's, put replaces the stored item
                // but keeps the earlier position. The group would then hold one fewer entry than
                // there are lines here.
                addEmojiItem(cat0, new EmojiItem(0x1f44b, R.drawable.emoji_1f44b));
                addEmojiItem(cat0, new EmojiItem(0x270b, R.drawable.emoji_270b));
                addEmojiItem(cat0, new EmojiItem(0x1f450, R.drawable.emoji_1f450));
                addEmojiItem(cat0, new EmojiItem(0x1f446, R.drawable.emoji_1f446));
                addEmojiItem(cat0, new EmojiItem(0x1f447, R.drawable.emoji_1f447));
                addEmojiItem(cat0, new EmojiItem(0x1f449, R.drawable.emoji_1f449));
                addEmojiItem(cat0, new EmojiItem(0x1f448, R.drawable.emoji_1f448));
                addEmojiItem(cat0, new EmojiItem(0x1f64c, R.drawable.emoji_1f64c));
                addEmojiItem(cat0, new EmojiItem(0x1f64f, R.drawable.emoji_1f64f));
                addEmojiItem(cat0, new EmojiItem(0x261d, R.drawable.emoji_261d));
                addEmojiItem(cat0, new EmojiItem(0x1f44f, R.drawable.emoji_1f44f));
                addEmojiItem(cat0, new EmojiItem(0x1f4aa, R.drawable.emoji_1f4aa));
                addEmojiItem(cat0, new EmojiItem(0x1f6b6, R.drawable.emoji_1f6b6));
                addEmojiItem(cat0, new EmojiItem(0x1f3c3, R.drawable.emoji_1f3c3));
                addEmojiItem(cat0, new EmojiItem(0x1f483, R.drawable.emoji_1f483));
                addEmojiItem(cat0, new EmojiItem(0x1f46b, R.drawable.emoji_1f46b));
                addEmojiItem(cat0, new EmojiItem(0x1f46a, R.drawable.emoji_1f46a));
                addEmojiItem(cat0, new EmojiItem(0x1f46c, R.drawable.emoji_1f46c));
                addEmojiItem(cat0, new EmojiItem(0x1f46d, R.drawable.emoji_1f46d));
                addEmojiItem(cat0, new EmojiItem(0x1f48f, R.drawable.emoji_1f48f));
                addEmojiItem(cat0, new EmojiItem(0x1f491, R.drawable.emoji_1f491));
                addEmojiItem(cat0, new EmojiItem(0x1f46f, R.drawable.emoji_1f46f));
                addEmojiItem(cat0, new EmojiItem(0x1f646, R.drawable.emoji_1f646));
                addEmojiItem(cat0, new EmojiItem(0x1f645, R.drawable.emoji_1f645));
                addEmojiItem(cat0, new EmojiItem(0x1f481, R.drawable.emoji_1f481));
                addEmojiItem(cat0, new EmojiItem(0x1f64b, R.drawable.emoji_1f64b));
                addEmojiItem(cat0, new EmojiItem(0x1f486, R.drawable.emoji_1f486));
                addEmojiItem(cat0, new EmojiItem(0x1f487, R.drawable.emoji_1f487));
                addEmojiItem(cat0, new EmojiItem(0x1f485, R.drawable.emoji_1f485));
                addEmojiItem(cat0, new EmojiItem(0x1f470, R.drawable.emoji_1f470));
                addEmojiItem(cat0, new EmojiItem(0x1f64e, R.drawable.emoji_1f64e));
                addEmojiItem(cat0, new EmojiItem(0x1f64d, R.drawable.emoji_1f64d));
                addEmojiItem(cat0, new EmojiItem(0x1f647, R.drawable.emoji_1f647));
                addEmojiItem(cat0, new EmojiItem(0x1f3a9, R.drawable.emoji_1f3a9));
                addEmojiItem(cat0, new EmojiItem(0x1f451, R.drawable.emoji_1f451));
                addEmojiItem(cat0, new EmojiItem(0x1f452, R.drawable.emoji_1f452));
                addEmojiItem(cat0, new EmojiItem(0x1f45f, R.drawable.emoji_1f45f));
                addEmojiItem(cat0, new EmojiItem(0x1f45e, R.drawable.emoji_1f45e));
                addEmojiItem(cat0, new EmojiItem(0x1f461, R.drawable.emoji_1f461));
                addEmojiItem(cat0, new EmojiItem(0x1f460, R.drawable.emoji_1f460));
                addEmojiItem(cat0, new EmojiItem(0x1f462, R.drawable.emoji_1f462));
                addEmojiItem(cat0, new EmojiItem(0x1f455, R.drawable.emoji_1f455));
                addEmojiItem(cat0, new EmojiItem(0x1f454, R.drawable.emoji_1f454));
                addEmojiItem(cat0, new EmojiItem(0x1f45a, R.drawable.emoji_1f45a));
                addEmojiItem(cat0, new EmojiItem(0x1f457, R.drawable.emoji_1f457));
                addEmojiItem(cat0, new EmojiItem(0x1f3bd, R.drawable.emoji_1f3bd));
                addEmojiItem(cat0, new EmojiItem(0x1f456, R.drawable.emoji_1f456));
                addEmojiItem(cat0, new EmojiItem(0x1f458, R.drawable.emoji_1f458));
                addEmojiItem(cat0, new EmojiItem(0x1f459, R.drawable.emoji_1f459));
                addEmojiItem(cat0, new EmojiItem(0x1f4bc, R.drawable.emoji_1f4bc));
                addEmojiItem(cat0, new EmojiItem(0x1f45c, R.drawable.emoji_1f45c));
                addEmojiItem(cat0, new EmojiItem(0x1f45d, R.drawable.emoji_1f45d));
                addEmojiItem(cat0, new EmojiItem(0x1f45b, R.drawable.emoji_1f45b));
                addEmojiItem(cat0, new EmojiItem(0x1f453, R.drawable.emoji_1f453));
                addEmojiItem(cat0, new EmojiItem(0x1f380, R.drawable.emoji_1f380));
                addEmojiItem(cat0, new EmojiItem(0x1f302, R.drawable.emoji_1f302));
                addEmojiItem(cat0, new EmojiItem(0x1f484, R.drawable.emoji_1f484));
                addEmojiItem(cat0, new EmojiItem(0x1f49b, R.drawable.emoji_1f49b));
                addEmojiItem(cat0, new EmojiItem(0x1f499, R.drawable.emoji_1f499));
                addEmojiItem(cat0, new EmojiItem(0x1f49c, R.drawable.emoji_1f49c));
                addEmojiItem(cat0, new EmojiItem(0x1f49a, R.drawable.emoji_1f49a));
                addEmojiItem(cat0, new EmojiItem(0x2764, R.drawable.emoji_2764));
                addEmojiItem(cat0, new EmojiItem(0x1f494, R.drawable.emoji_1f494));
                addEmojiItem(cat0, new EmojiItem(0x1f497, R.drawable.emoji_1f497));
                addEmojiItem(cat0, new EmojiItem(0x1f493, R.drawable.emoji_1f493));
                addEmojiItem(cat0, new EmojiItem(0x1f495, R.drawable.emoji_1f495));
                addEmojiItem(cat0, new EmojiItem(0x1f496, R.drawable.emoji_1f496));
                addEmojiItem(cat0, new EmojiItem(0x1f49e, R.drawable.emoji_1f49e));
                addEmojiItem(cat0, new EmojiItem(0x1f498, R.drawable.emoji_1f498));
                addEmojiItem(cat0, new EmojiItem(0x1f48c, R.drawable.emoji_1f48c));
                addEmojiItem(cat0, new EmojiItem(0x1f48b, R.drawable.emoji_1f48b));
                addEmojiItem(cat0, new EmojiItem(0x1f48d, R.drawable.emoji_1f48d));
                addEmojiItem(cat0, new EmojiItem(0x1f48e, R.drawable.emoji_1f48e));
                addEmojiItem(cat0, new EmojiItem(0x1f464, R.drawable.emoji_1f464));
                addEmojiItem(cat0, new EmojiItem(0x1f465, R.drawable.emoji_1f465));
                addEmojiItem(cat0, new EmojiItem(0x1f4ac, R.drawable.emoji_1f4ac));
                addEmojiItem(cat0, new EmojiItem(0x1f463, R.drawable.emoji_1f463));
                addEmojiItem(cat0, new EmojiItem(0x1f4ad, R.drawable.emoji_1f4ad));
                // Ends case 1; without the break, control would fall into case 2 and also build
                // cat1.
                break;
            // Case 2 builds cat1, reached through getCategory(2) and searched second by
            // getEmojiItem.
            case 2:
                // Replaces cat1 with an empty map before filling it. Every item in this case is
                // built from a single integer.
                cat1 = new LinkedHashMap<>();
                // The first item added is the first item seen when iterating the map from
                // getCategory(2); it is also the first key put by addEmojisCategory1.
                addEmojiItem(cat1, new EmojiItem(0x1f436, R.drawable.emoji_1f436));
                addEmojiItem(cat1, new EmojiItem(0x1f43a, R.drawable.emoji_1f43a));
                addEmojiItem(cat1, new EmojiItem(0x1f431, R.drawable.emoji_1f431));
                addEmojiItem(cat1, new EmojiItem(0x1f42d, R.drawable.emoji_1f42d));
                addEmojiItem(cat1, new EmojiItem(0x1f439, R.drawable.emoji_1f439));
                addEmojiItem(cat1, new EmojiItem(0x1f430, R.drawable.emoji_1f430));
                addEmojiItem(cat1, new EmojiItem(0x1f438, R.drawable.emoji_1f438));
                addEmojiItem(cat1, new EmojiItem(0x1f42f, R.drawable.emoji_1f42f));
                addEmojiItem(cat1, new EmojiItem(0x1f428, R.drawable.emoji_1f428));
                addEmojiItem(cat1, new EmojiItem(0x1f43b, R.drawable.emoji_1f43b));
                addEmojiItem(cat1, new EmojiItem(0x1f437, R.drawable.emoji_1f437));
                addEmojiItem(cat1, new EmojiItem(0x1f43d, R.drawable.emoji_1f43d));
                addEmojiItem(cat1, new EmojiItem(0x1f42e, R.drawable.emoji_1f42e));
                addEmojiItem(cat1, new EmojiItem(0x1f417, R.drawable.emoji_1f417));
                addEmojiItem(cat1, new EmojiItem(0x1f435, R.drawable.emoji_1f435));
                addEmojiItem(cat1, new EmojiItem(0x1f412, R.drawable.emoji_1f412));
                addEmojiItem(cat1, new EmojiItem(0x1f434, R.drawable.emoji_1f434));
                addEmojiItem(cat1, new EmojiItem(0x1f411, R.drawable.emoji_1f411));
                addEmojiItem(cat1, new EmojiItem(0x1f418, R.drawable.emoji_1f418));
                addEmojiItem(cat1, new EmojiItem(0x1f43c, R.drawable.emoji_1f43c));
                addEmojiItem(cat1, new EmojiItem(0x1f427, R.drawable.emoji_1f427));
                addEmojiItem(cat1, new EmojiItem(0x1f426, R.drawable.emoji_1f426));
                addEmojiItem(cat1, new EmojiItem(0x1f424, R.drawable.emoji_1f424));
                addEmojiItem(cat1, new EmojiItem(0x1f425, R.drawable.emoji_1f425));
                addEmojiItem(cat1, new EmojiItem(0x1f423, R.drawable.emoji_1f423));
                addEmojiItem(cat1, new EmojiItem(0x1f414, R.drawable.emoji_1f414));
                addEmojiItem(cat1, new EmojiItem(0x1f40d, R.drawable.emoji_1f40d));
                addEmojiItem(cat1, new EmojiItem(0x1f422, R.drawable.emoji_1f422));
                addEmojiItem(cat1, new EmojiItem(0x1f41b, R.drawable.emoji_1f41b));
                addEmojiItem(cat1, new EmojiItem(0x1f41d, R.drawable.emoji_1f41d));
                addEmojiItem(cat1, new EmojiItem(0x1f41c, R.drawable.emoji_1f41c));
                addEmojiItem(cat1, new EmojiItem(0x1f41e, R.drawable.emoji_1f41e));
                addEmojiItem(cat1, new EmojiItem(0x1f40c, R.drawable.emoji_1f40c));
                addEmojiItem(cat1, new EmojiItem(0x1f419, R.drawable.emoji_1f419));
                addEmojiItem(cat1, new EmojiItem(0x1f41a, R.drawable.emoji_1f41a));
                addEmojiItem(cat1, new EmojiItem(0x1f420, R.drawable.emoji_1f420));
                addEmojiItem(cat1, new EmojiItem(0x1f41f, R.drawable.emoji_1f41f));
                addEmojiItem(cat1, new EmojiItem(0x1f42c, R.drawable.emoji_1f42c));
                addEmojiItem(cat1, new EmojiItem(0x1f433, R.drawable.emoji_1f433));
                addEmojiItem(cat1, new EmojiItem(0x1f40b, R.drawable.emoji_1f40b));
                addEmojiItem(cat1, new EmojiItem(0x1f404, R.drawable.emoji_1f404));
                addEmojiItem(cat1, new EmojiItem(0x1f40f, R.drawable.emoji_1f40f));
                addEmojiItem(cat1, new EmojiItem(0x1f400, R.drawable.emoji_1f400));
                addEmojiItem(cat1, new EmojiItem(0x1f403, R.drawable.emoji_1f403));
                addEmojiItem(cat1, new EmojiItem(0x1f405, R.drawable.emoji_1f405));
                addEmojiItem(cat1, new EmojiItem(0x1f407, R.drawable.emoji_1f407));
                addEmojiItem(cat1, new EmojiItem(0x1f409, R.drawable.emoji_1f409));
                addEmojiItem(cat1, new EmojiItem(0x1f40e, R.drawable.emoji_1f40e));
                addEmojiItem(cat1, new EmojiItem(0x1f410, R.drawable.emoji_1f410));
                addEmojiItem(cat1, new EmojiItem(0x1f413, R.drawable.emoji_1f413));
                addEmojiItem(cat1, new EmojiItem(0x1f415, R.drawable.emoji_1f415));
                addEmojiItem(cat1, new EmojiItem(0x1f416, R.drawable.emoji_1f416));
                addEmojiItem(cat1, new EmojiItem(0x1f401, R.drawable.emoji_1f401));
                addEmojiItem(cat1, new EmojiItem(0x1f402, R.drawable.emoji_1f402));
                addEmojiItem(cat1, new EmojiItem(0x1f432, R.drawable.emoji_1f432));
                addEmojiItem(cat1, new EmojiItem(0x1f421, R.drawable.emoji_1f421));
                addEmojiItem(cat1, new EmojiItem(0x1f40a, R.drawable.emoji_1f40a));
                addEmojiItem(cat1, new EmojiItem(0x1f42b, R.drawable.emoji_1f42b));
                addEmojiItem(cat1, new EmojiItem(0x1f42a, R.drawable.emoji_1f42a));
                addEmojiItem(cat1, new EmojiItem(0x1f406, R.drawable.emoji_1f406));
                addEmojiItem(cat1, new EmojiItem(0x1f408, R.drawable.emoji_1f408));
                addEmojiItem(cat1, new EmojiItem(0x1f429, R.drawable.emoji_1f429));
                addEmojiItem(cat1, new EmojiItem(0x1f43e, R.drawable.emoji_1f43e));
                addEmojiItem(cat1, new EmojiItem(0x1f490, R.drawable.emoji_1f490));
                addEmojiItem(cat1, new EmojiItem(0x1f338, R.drawable.emoji_1f338));
                addEmojiItem(cat1, new EmojiItem(0x1f337, R.drawable.emoji_1f337));
                addEmojiItem(cat1, new EmojiItem(0x1f340, R.drawable.emoji_1f340));
                addEmojiItem(cat1, new EmojiItem(0x1f339, R.drawable.emoji_1f339));
                addEmojiItem(cat1, new EmojiItem(0x1f33b, R.drawable.emoji_1f33b));
                addEmojiItem(cat1, new EmojiItem(0x1f33a, R.drawable.emoji_1f33a));
                addEmojiItem(cat1, new EmojiItem(0x1f341, R.drawable.emoji_1f341));
                addEmojiItem(cat1, new EmojiItem(0x1f343, R.drawable.emoji_1f343));
                addEmojiItem(cat1, new EmojiItem(0x1f342, R.drawable.emoji_1f342));
                addEmojiItem(cat1, new EmojiItem(0x1f33f, R.drawable.emoji_1f33f));
                addEmojiItem(cat1, new EmojiItem(0x1f33e, R.drawable.emoji_1f33e));
                addEmojiItem(cat1, new EmojiItem(0x1f344, R.drawable.emoji_1f344));
                addEmojiItem(cat1, new EmojiItem(0x1f335, R.drawable.emoji_1f335));
                addEmojiItem(cat1, new EmojiItem(0x1f334, R.drawable.emoji_1f334));
                addEmojiItem(cat1, new EmojiItem(0x1f332, R.drawable.emoji_1f332));
                addEmojiItem(cat1, new EmojiItem(0x1f333, R.drawable.emoji_1f333));
                addEmojiItem(cat1, new EmojiItem(0x1f330, R.drawable.emoji_1f330));
                addEmojiItem(cat1, new EmojiItem(0x1f331, R.drawable.emoji_1f331));
                addEmojiItem(cat1, new EmojiItem(0x1f33c, R.drawable.emoji_1f33c));
                addEmojiItem(cat1, new EmojiItem(0x1f310, R.drawable.emoji_1f310));
                addEmojiItem(cat1, new EmojiItem(0x1f31e, R.drawable.emoji_1f31e));
                addEmojiItem(cat1, new EmojiItem(0x1f31d, R.drawable.emoji_1f31d));
                addEmojiItem(cat1, new EmojiItem(0x1f31a, R.drawable.emoji_1f31a));
                addEmojiItem(cat1, new EmojiItem(0x1f311, R.drawable.emoji_1f311));
                addEmojiItem(cat1, new EmojiItem(0x1f312, R.drawable.emoji_1f312));
                addEmojiItem(cat1, new EmojiItem(0x1f313, R.drawable.emoji_1f313));
                addEmojiItem(cat1, new EmojiItem(0x1f314, R.drawable.emoji_1f314));
                addEmojiItem(cat1, new EmojiItem(0x1f315, R.drawable.emoji_1f315));
                addEmojiItem(cat1, new EmojiItem(0x1f316, R.drawable.emoji_1f316));
                addEmojiItem(cat1, new EmojiItem(0x1f317, R.drawable.emoji_1f317));
                addEmojiItem(cat1, new EmojiItem(0x1f318, R.drawable.emoji_1f318));
                addEmojiItem(cat1, new EmojiItem(0x1f31c, R.drawable.emoji_1f31c));
                addEmojiItem(cat1, new EmojiItem(0x1f31b, R.drawable.emoji_1f31b));
                addEmojiItem(cat1, new EmojiItem(0x1f319, R.drawable.emoji_1f319));
                addEmojiItem(cat1, new EmojiItem(0x1f30d, R.drawable.emoji_1f30d));
                addEmojiItem(cat1, new EmojiItem(0x1f30e, R.drawable.emoji_1f30e));
                addEmojiItem(cat1, new EmojiItem(0x1f30f, R.drawable.emoji_1f30f));
                addEmojiItem(cat1, new EmojiItem(0x1f30b, R.drawable.emoji_1f30b));
                addEmojiItem(cat1, new EmojiItem(0x1f30c, R.drawable.emoji_1f30c));
                addEmojiItem(cat1, new EmojiItem(0x1f320, R.drawable.emoji_1f320));
                addEmojiItem(cat1, new EmojiItem(0x2b50, R.drawable.emoji_2b50));
                addEmojiItem(cat1, new EmojiItem(0x2600, R.drawable.emoji_2600));
                addEmojiItem(cat1, new EmojiItem(0x26c5, R.drawable.emoji_26c5));
                addEmojiItem(cat1, new EmojiItem(0x2601, R.drawable.emoji_2601));
                addEmojiItem(cat1, new EmojiItem(0x26a1, R.drawable.emoji_26a1));
                addEmojiItem(cat1, new EmojiItem(0x2614, R.drawable.emoji_2614));
                addEmojiItem(cat1, new EmojiItem(0x2744, R.drawable.emoji_2744));
                addEmojiItem(cat1, new EmojiItem(0x26c4, R.drawable.emoji_26c4));
                addEmojiItem(cat1, new EmojiItem(0x1f300, R.drawable.emoji_1f300));
                addEmojiItem(cat1, new EmojiItem(0x1f301, R.drawable.emoji_1f301));
                addEmojiItem(cat1, new EmojiItem(0x1f308, R.drawable.emoji_1f308));
                // Last item of case 2; the matching addEmojisCategory1 ends with the same key.
                addEmojiItem(cat1, new EmojiItem(0x1f30a, R.drawable.emoji_1f30a));
                // Stops case 2, so cat2 is left for a later request.
                break;
            // Case 3 builds cat2, the largest group, returned by getCategory(3) and searched third
            // by getEmojiItem.
            case 3:
                // A fresh map for cat2. Every item here uses the single-integer constructor, so
                // addEmojisCategory2 has a put for each of them.
                cat2 = new LinkedHashMap<>();
                addEmojiItem(cat2, new EmojiItem(0x1f38d, R.drawable.emoji_1f38d));
                addEmojiItem(cat2, new EmojiItem(0x1f49d, R.drawable.emoji_1f49d));
                addEmojiItem(cat2, new EmojiItem(0x1f38e, R.drawable.emoji_1f38e));
                addEmojiItem(cat2, new EmojiItem(0x1f392, R.drawable.emoji_1f392));
                addEmojiItem(cat2, new EmojiItem(0x1f393, R.drawable.emoji_1f393));
                addEmojiItem(cat2, new EmojiItem(0x1f38f, R.drawable.emoji_1f38f));
                addEmojiItem(cat2, new EmojiItem(0x1f386, R.drawable.emoji_1f386));
                addEmojiItem(cat2, new EmojiItem(0x1f387, R.drawable.emoji_1f387));
                addEmojiItem(cat2, new EmojiItem(0x1f390, R.drawable.emoji_1f390));
                addEmojiItem(cat2, new EmojiItem(0x1f391, R.drawable.emoji_1f391));
                addEmojiItem(cat2, new EmojiItem(0x1f383, R.drawable.emoji_1f383));
                addEmojiItem(cat2, new EmojiItem(0x1f47b, R.drawable.emoji_1f47b));
                addEmojiItem(cat2, new EmojiItem(0x1f385, R.drawable.emoji_1f385));
                addEmojiItem(cat2, new EmojiItem(0x1f384, R.drawable.emoji_1f384));
                addEmojiItem(cat2, new EmojiItem(0x1f381, R.drawable.emoji_1f381));
                addEmojiItem(cat2, new EmojiItem(0x1f38b, R.drawable.emoji_1f38b));
                addEmojiItem(cat2, new EmojiItem(0x1f389, R.drawable.emoji_1f389));
                addEmojiItem(cat2, new EmojiItem(0x1f38a, R.drawable.emoji_1f38a));
                addEmojiItem(cat2, new EmojiItem(0x1f388, R.drawable.emoji_1f388));
                addEmojiItem(cat2, new EmojiItem(0x1f38c, R.drawable.emoji_1f38c));
                addEmojiItem(cat2, new EmojiItem(0x1f52e, R.drawable.emoji_1f52e));
                addEmojiItem(cat2, new EmojiItem(0x1f3a5, R.drawable.emoji_1f3a5));
                addEmojiItem(cat2, new EmojiItem(0x1f4f7, R.drawable.emoji_1f4f7));
                addEmojiItem(cat2, new EmojiItem(0x1f4f9, R.drawable.emoji_1f4f9));
                addEmojiItem(cat2, new EmojiItem(0x1f4fc, R.drawable.emoji_1f4fc));
                addEmojiItem(cat2, new EmojiItem(0x1f4bf, R.drawable.emoji_1f4bf));
                addEmojiItem(cat2, new EmojiItem(0x1f4c0, R.drawable.emoji_1f4c0));
                addEmojiItem(cat2, new EmojiItem(0x1f4bd, R.drawable.emoji_1f4bd));
                addEmojiItem(cat2, new EmojiItem(0x1f4be, R.drawable.emoji_1f4be));
                addEmojiItem(cat2, new EmojiItem(0x1f4bb, R.drawable.emoji_1f4bb));
                addEmojiItem(cat2, new EmojiItem(0x1f4f1, R.drawable.emoji_1f4f1));
                addEmojiItem(cat2, new EmojiItem(0x260e, R.drawable.emoji_260e));
                addEmojiItem(cat2, new EmojiItem(0x1f4de, R.drawable.emoji_1f4de));
                addEmojiItem(cat2, new EmojiItem(0x1f4df, R.drawable.emoji_1f4df));
                addEmojiItem(cat2, new EmojiItem(0x1f4e0, R.drawable.emoji_1f4e0));
                addEmojiItem(cat2, new EmojiItem(0x1f4e1, R.drawable.emoji_1f4e1));
                addEmojiItem(cat2, new EmojiItem(0x1f4fa, R.drawable.emoji_1f4fa));
                addEmojiItem(cat2, new EmojiItem(0x1f4fb, R.drawable.emoji_1f4fb));
                addEmojiItem(cat2, new EmojiItem(0x1f508, R.drawable.emoji_1f508));
                addEmojiItem(cat2, new EmojiItem(0x1f509, R.drawable.emoji_1f509));
                addEmojiItem(cat2, new EmojiItem(0x1f50a, R.drawable.emoji_1f50a));
                addEmojiItem(cat2, new EmojiItem(0x1f507, R.drawable.emoji_1f507));
                addEmojiItem(cat2, new EmojiItem(0x1f514, R.drawable.emoji_1f514));
                addEmojiItem(cat2, new EmojiItem(0x1f515, R.drawable.emoji_1f515));
                addEmojiItem(cat2, new EmojiItem(0x1f4e2, R.drawable.emoji_1f4e2));
                addEmojiItem(cat2, new EmojiItem(0x1f4e3, R.drawable.emoji_1f4e3));
                addEmojiItem(cat2, new EmojiItem(0x23f3, R.drawable.emoji_23f3));
                addEmojiItem(cat2, new EmojiItem(0x231b, R.drawable.emoji_231b));
                addEmojiItem(cat2, new EmojiItem(0x23f0, R.drawable.emoji_23f0));
                addEmojiItem(cat2, new EmojiItem(0x231a, R.drawable.emoji_231a));
                addEmojiItem(cat2, new EmojiItem(0x1f513, R.drawable.emoji_1f513));
                addEmojiItem(cat2, new EmojiItem(0x1f512, R.drawable.emoji_1f512));
                addEmojiItem(cat2, new EmojiItem(0x1f50f, R.drawable.emoji_1f50f));
                addEmojiItem(cat2, new EmojiItem(0x1f510, R.drawable.emoji_1f510));
                addEmojiItem(cat2, new EmojiItem(0x1f511, R.drawable.emoji_1f511));
                addEmojiItem(cat2, new EmojiItem(0x1f50e, R.drawable.emoji_1f50e));
                addEmojiItem(cat2, new EmojiItem(0x1f4a1, R.drawable.emoji_1f4a1));
                addEmojiItem(cat2, new EmojiItem(0x1f526, R.drawable.emoji_1f526));
                addEmojiItem(cat2, new EmojiItem(0x1f506, R.drawable.emoji_1f506));
                addEmojiItem(cat2, new EmojiItem(0x1f505, R.drawable.emoji_1f505));
                addEmojiItem(cat2, new EmojiItem(0x1f50c, R.drawable.emoji_1f50c));
                addEmojiItem(cat2, new EmojiItem(0x1f50b, R.drawable.emoji_1f50b));
                addEmojiItem(cat2, new EmojiItem(0x1f50d, R.drawable.emoji_1f50d));
                addEmojiItem(cat2, new EmojiItem(0x1f6c1, R.drawable.emoji_1f6c1));
                addEmojiItem(cat2, new EmojiItem(0x1f6c0, R.drawable.emoji_1f6c0));
                addEmojiItem(cat2, new EmojiItem(0x1f6bf, R.drawable.emoji_1f6bf));
                addEmojiItem(cat2, new EmojiItem(0x1f6bd, R.drawable.emoji_1f6bd));
                addEmojiItem(cat2, new EmojiItem(0x1f527, R.drawable.emoji_1f527));
                addEmojiItem(cat2, new EmojiItem(0x1f529, R.drawable.emoji_1f529));
                addEmojiItem(cat2, new EmojiItem(0x1f528, R.drawable.emoji_1f528));
                addEmojiItem(cat2, new EmojiItem(0x1f6aa, R.drawable.emoji_1f6aa));
                addEmojiItem(cat2, new EmojiItem(0x1f6ac, R.drawable.emoji_1f6ac));
                addEmojiItem(cat2, new EmojiItem(0x1f4a3, R.drawable.emoji_1f4a3));
                addEmojiItem(cat2, new EmojiItem(0x1f52b, R.drawable.emoji_1f52b));
                addEmojiItem(cat2, new EmojiItem(0x1f52a, R.drawable.emoji_1f52a));
                addEmojiItem(cat2, new EmojiItem(0x1f48a, R.drawable.emoji_1f48a));
                addEmojiItem(cat2, new EmojiItem(0x1f489, R.drawable.emoji_1f489));
                addEmojiItem(cat2, new EmojiItem(0x1f4b0, R.drawable.emoji_1f4b0));
                addEmojiItem(cat2, new EmojiItem(0x1f4b4, R.drawable.emoji_1f4b4));
                addEmojiItem(cat2, new EmojiItem(0x1f4b5, R.drawable.emoji_1f4b5));
                addEmojiItem(cat2, new EmojiItem(0x1f4b7, R.drawable.emoji_1f4b7));
                addEmojiItem(cat2, new EmojiItem(0x1f4b6, R.drawable.emoji_1f4b6));
                addEmojiItem(cat2, new EmojiItem(0x1f4b3, R.drawable.emoji_1f4b3));
                addEmojiItem(cat2, new EmojiItem(0x1f4b8, R.drawable.emoji_1f4b8));
                addEmojiItem(cat2, new EmojiItem(0x1f4f2, R.drawable.emoji_1f4f2));
                addEmojiItem(cat2, new EmojiItem(0x1f4e7, R.drawable.emoji_1f4e7));
                addEmojiItem(cat2, new EmojiItem(0x1f4e5, R.drawable.emoji_1f4e5));
                addEmojiItem(cat2, new EmojiItem(0x1f4e4, R.drawable.emoji_1f4e4));
                addEmojiItem(cat2, new EmojiItem(0x2709, R.drawable.emoji_2709));
                addEmojiItem(cat2, new EmojiItem(0x1f4e9, R.drawable.emoji_1f4e9));
                addEmojiItem(cat2, new EmojiItem(0x1f4e8, R.drawable.emoji_1f4e8));
                addEmojiItem(cat2, new EmojiItem(0x1f4ef, R.drawable.emoji_1f4ef));
                addEmojiItem(cat2, new EmojiItem(0x1f4eb, R.drawable.emoji_1f4eb));
                addEmojiItem(cat2, new EmojiItem(0x1f4ea, R.drawable.emoji_1f4ea));
                addEmojiItem(cat2, new EmojiItem(0x1f4ec, R.drawable.emoji_1f4ec));
                addEmojiItem(cat2, new EmojiItem(0x1f4ed, R.drawable.emoji_1f4ed));
                addEmojiItem(cat2, new EmojiItem(0x1f4ee, R.drawable.emoji_1f4ee));
                addEmojiItem(cat2, new EmojiItem(0x1f4e6, R.drawable.emoji_1f4e6));
                addEmojiItem(cat2, new EmojiItem(0x1f4dd, R.drawable.emoji_1f4dd));
                addEmojiItem(cat2, new EmojiItem(0x1f4c4, R.drawable.emoji_1f4c4));
                addEmojiItem(cat2, new EmojiItem(0x1f4c3, R.drawable.emoji_1f4c3));
                addEmojiItem(cat2, new EmojiItem(0x1f4d1, R.drawable.emoji_1f4d1));
                addEmojiItem(cat2, new EmojiItem(0x1f4ca, R.drawable.emoji_1f4ca));
                addEmojiItem(cat2, new EmojiItem(0x1f4c8, R.drawable.emoji_1f4c8));
                addEmojiItem(cat2, new EmojiItem(0x1f4c9, R.drawable.emoji_1f4c9));
                addEmojiItem(cat2, new EmojiItem(0x1f4dc, R.drawable.emoji_1f4dc));
                addEmojiItem(cat2, new EmojiItem(0x1f4cb, R.drawable.emoji_1f4cb));
                addEmojiItem(cat2, new EmojiItem(0x1f4c5, R.drawable.emoji_1f4c5));
                addEmojiItem(cat2, new EmojiItem(0x1f4c6, R.drawable.emoji_1f4c6));
                addEmojiItem(cat2, new EmojiItem(0x1f4c7, R.drawable.emoji_1f4c7));
                addEmojiItem(cat2, new EmojiItem(0x1f4c1, R.drawable.emoji_1f4c1));
                addEmojiItem(cat2, new EmojiItem(0x1f4c2, R.drawable.emoji_1f4c2));
                addEmojiItem(cat2, new EmojiItem(0x2702, R.drawable.emoji_2702));
                addEmojiItem(cat2, new EmojiItem(0x1f4cc, R.drawable.emoji_1f4cc));
                addEmojiItem(cat2, new EmojiItem(0x1f4ce, R.drawable.emoji_1f4ce));
                addEmojiItem(cat2, new EmojiItem(0x2712, R.drawable.emoji_2712));
                addEmojiItem(cat2, new EmojiItem(0x270f, R.drawable.emoji_270f));
                addEmojiItem(cat2, new EmojiItem(0x1f4cf, R.drawable.emoji_1f4cf));
                addEmojiItem(cat2, new EmojiItem(0x1f4d0, R.drawable.emoji_1f4d0));
                addEmojiItem(cat2, new EmojiItem(0x1f4d5, R.drawable.emoji_1f4d5));
                addEmojiItem(cat2, new EmojiItem(0x1f4d7, R.drawable.emoji_1f4d7));
                addEmojiItem(cat2, new EmojiItem(0x1f4d8, R.drawable.emoji_1f4d8));
                addEmojiItem(cat2, new EmojiItem(0x1f4d9, R.drawable.emoji_1f4d9));
                addEmojiItem(cat2, new EmojiItem(0x1f4d3, R.drawable.emoji_1f4d3));
                addEmojiItem(cat2, new EmojiItem(0x1f4d4, R.drawable.emoji_1f4d4));
                addEmojiItem(cat2, new EmojiItem(0x1f4d2, R.drawable.emoji_1f4d2));
                addEmojiItem(cat2, new EmojiItem(0x1f4da, R.drawable.emoji_1f4da));
                addEmojiItem(cat2, new EmojiItem(0x1f4d6, R.drawable.emoji_1f4d6));
                addEmojiItem(cat2, new EmojiItem(0x1f516, R.drawable.emoji_1f516));
                addEmojiItem(cat2, new EmojiItem(0x1f4db, R.drawable.emoji_1f4db));
                addEmojiItem(cat2, new EmojiItem(0x1f52c, R.drawable.emoji_1f52c));
                addEmojiItem(cat2, new EmojiItem(0x1f52d, R.drawable.emoji_1f52d));
                addEmojiItem(cat2, new EmojiItem(0x1f4f0, R.drawable.emoji_1f4f0));
                addEmojiItem(cat2, new EmojiItem(0x1f3a8, R.drawable.emoji_1f3a8));
                addEmojiItem(cat2, new EmojiItem(0x1f3ac, R.drawable.emoji_1f3ac));
                addEmojiItem(cat2, new EmojiItem(0x1f3a4, R.drawable.emoji_1f3a4));
                addEmojiItem(cat2, new EmojiItem(0x1f3a7, R.drawable.emoji_1f3a7));
                addEmojiItem(cat2, new EmojiItem(0x1f3bc, R.drawable.emoji_1f3bc));
                addEmojiItem(cat2, new EmojiItem(0x1f3b5, R.drawable.emoji_1f3b5));
                addEmojiItem(cat2, new EmojiItem(0x1f3b6, R.drawable.emoji_1f3b6));
                addEmojiItem(cat2, new EmojiItem(0x1f3b9, R.drawable.emoji_1f3b9));
                addEmojiItem(cat2, new EmojiItem(0x1f3bb, R.drawable.emoji_1f3bb));
                addEmojiItem(cat2, new EmojiItem(0x1f3ba, R.drawable.emoji_1f3ba));
                addEmojiItem(cat2, new EmojiItem(0x1f3b7, R.drawable.emoji_1f3b7));
                addEmojiItem(cat2, new EmojiItem(0x1f3b8, R.drawable.emoji_1f3b8));
                addEmojiItem(cat2, new EmojiItem(0x1f47e, R.drawable.emoji_1f47e));
                addEmojiItem(cat2, new EmojiItem(0x1f3ae, R.drawable.emoji_1f3ae));
                addEmojiItem(cat2, new EmojiItem(0x1f0cf, R.drawable.emoji_1f0cf));
                addEmojiItem(cat2, new EmojiItem(0x1f3b4, R.drawable.emoji_1f3b4));
                // Iteration follows these lines even where the numbers go backwards, as with
                // 0x1f004 after 0x1f3b4. Unlike the SparseIntArray, the map does not sort by key.
                addEmojiItem(cat2, new EmojiItem(0x1f004, R.drawable.emoji_1f004));
                addEmojiItem(cat2, new EmojiItem(0x1f3b2, R.drawable.emoji_1f3b2));
                addEmojiItem(cat2, new EmojiItem(0x1f3af, R.drawable.emoji_1f3af));
                addEmojiItem(cat2, new EmojiItem(0x1f3c8, R.drawable.emoji_1f3c8));
                addEmojiItem(cat2, new EmojiItem(0x1f3c0, R.drawable.emoji_1f3c0));
                addEmojiItem(cat2, new EmojiItem(0x26bd, R.drawable.emoji_26bd));
                addEmojiItem(cat2, new EmojiItem(0x26be, R.drawable.emoji_26be));
                addEmojiItem(cat2, new EmojiItem(0x1f3be, R.drawable.emoji_1f3be));
                addEmojiItem(cat2, new EmojiItem(0x1f3b1, R.drawable.emoji_1f3b1));
                addEmojiItem(cat2, new EmojiItem(0x1f3c9, R.drawable.emoji_1f3c9));
                addEmojiItem(cat2, new EmojiItem(0x1f3b3, R.drawable.emoji_1f3b3));
                addEmojiItem(cat2, new EmojiItem(0x26f3, R.drawable.emoji_26f3));
                addEmojiItem(cat2, new EmojiItem(0x1f6b5, R.drawable.emoji_1f6b5));
                addEmojiItem(cat2, new EmojiItem(0x1f6b4, R.drawable.emoji_1f6b4));
                addEmojiItem(cat2, new EmojiItem(0x1f3c1, R.drawable.emoji_1f3c1));
                addEmojiItem(cat2, new EmojiItem(0x1f3c7, R.drawable.emoji_1f3c7));
                addEmojiItem(cat2, new EmojiItem(0x1f3c6, R.drawable.emoji_1f3c6));
                addEmojiItem(cat2, new EmojiItem(0x1f3bf, R.drawable.emoji_1f3bf));
                addEmojiItem(cat2, new EmojiItem(0x1f3c2, R.drawable.emoji_1f3c2));
                addEmojiItem(cat2, new EmojiItem(0x1f3ca, R.drawable.emoji_1f3ca));
                addEmojiItem(cat2, new EmojiItem(0x1f3c4, R.drawable.emoji_1f3c4));
                addEmojiItem(cat2, new EmojiItem(0x1f3a3, R.drawable.emoji_1f3a3));
                addEmojiItem(cat2, new EmojiItem(0x2615, R.drawable.emoji_2615));
                addEmojiItem(cat2, new EmojiItem(0x1f375, R.drawable.emoji_1f375));
                addEmojiItem(cat2, new EmojiItem(0x1f376, R.drawable.emoji_1f376));
                addEmojiItem(cat2, new EmojiItem(0x1f37c, R.drawable.emoji_1f37c));
                addEmojiItem(cat2, new EmojiItem(0x1f37a, R.drawable.emoji_1f37a));
                addEmojiItem(cat2, new EmojiItem(0x1f37b, R.drawable.emoji_1f37b));
                addEmojiItem(cat2, new EmojiItem(0x1f378, R.drawable.emoji_1f378));
                addEmojiItem(cat2, new EmojiItem(0x1f379, R.drawable.emoji_1f379));
                addEmojiItem(cat2, new EmojiItem(0x1f377, R.drawable.emoji_1f377));
                addEmojiItem(cat2, new EmojiItem(0x1f374, R.drawable.emoji_1f374));
                addEmojiItem(cat2, new EmojiItem(0x1f355, R.drawable.emoji_1f355));
                addEmojiItem(cat2, new EmojiItem(0x1f354, R.drawable.emoji_1f354));
                addEmojiItem(cat2, new EmojiItem(0x1f35f, R.drawable.emoji_1f35f));
                addEmojiItem(cat2, new EmojiItem(0x1f357, R.drawable.emoji_1f357));
                addEmojiItem(cat2, new EmojiItem(0x1f356, R.drawable.emoji_1f356));
                addEmojiItem(cat2, new EmojiItem(0x1f35d, R.drawable.emoji_1f35d));
                addEmojiItem(cat2, new EmojiItem(0x1f35b, R.drawable.emoji_1f35b));
                addEmojiItem(cat2, new EmojiItem(0x1f364, R.drawable.emoji_1f364));
                addEmojiItem(cat2, new EmojiItem(0x1f371, R.drawable.emoji_1f371));
                addEmojiItem(cat2, new EmojiItem(0x1f363, R.drawable.emoji_1f363));
                addEmojiItem(cat2, new EmojiItem(0x1f365, R.drawable.emoji_1f365));
                addEmojiItem(cat2, new EmojiItem(0x1f359, R.drawable.emoji_1f359));
                addEmojiItem(cat2, new EmojiItem(0x1f358, R.drawable.emoji_1f358));
                addEmojiItem(cat2, new EmojiItem(0x1f35a, R.drawable.emoji_1f35a));
                addEmojiItem(cat2, new EmojiItem(0x1f35c, R.drawable.emoji_1f35c));
                addEmojiItem(cat2, new EmojiItem(0x1f372, R.drawable.emoji_1f372));
                addEmojiItem(cat2, new EmojiItem(0x1f362, R.drawable.emoji_1f362));
                addEmojiItem(cat2, new EmojiItem(0x1f361, R.drawable.emoji_1f361));
                addEmojiItem(cat2, new EmojiItem(0x1f373, R.drawable.emoji_1f373));
                addEmojiItem(cat2, new EmojiItem(0x1f35e, R.drawable.emoji_1f35e));
                addEmojiItem(cat2, new EmojiItem(0x1f369, R.drawable.emoji_1f369));
                addEmojiItem(cat2, new EmojiItem(0x1f36e, R.drawable.emoji_1f36e));
                addEmojiItem(cat2, new EmojiItem(0x1f366, R.drawable.emoji_1f366));
                addEmojiItem(cat2, new EmojiItem(0x1f368, R.drawable.emoji_1f368));
                addEmojiItem(cat2, new EmojiItem(0x1f367, R.drawable.emoji_1f367));
                addEmojiItem(cat2, new EmojiItem(0x1f382, R.drawable.emoji_1f382));
                addEmojiItem(cat2, new EmojiItem(0x1f370, R.drawable.emoji_1f370));
                addEmojiItem(cat2, new EmojiItem(0x1f36a, R.drawable.emoji_1f36a));
                addEmojiItem(cat2, new EmojiItem(0x1f36b, R.drawable.emoji_1f36b));
                addEmojiItem(cat2, new EmojiItem(0x1f36c, R.drawable.emoji_1f36c));
                addEmojiItem(cat2, new EmojiItem(0x1f36d, R.drawable.emoji_1f36d));
                addEmojiItem(cat2, new EmojiItem(0x1f36f, R.drawable.emoji_1f36f));
                addEmojiItem(cat2, new EmojiItem(0x1f34e, R.drawable.emoji_1f34e));
                addEmojiItem(cat2, new EmojiItem(0x1f34f, R.drawable.emoji_1f34f));
                addEmojiItem(cat2, new EmojiItem(0x1f34a, R.drawable.emoji_1f34a));
                addEmojiItem(cat2, new EmojiItem(0x1f34b, R.drawable.emoji_1f34b));
                addEmojiItem(cat2, new EmojiItem(0x1f352, R.drawable.emoji_1f352));
                addEmojiItem(cat2, new EmojiItem(0x1f347, R.drawable.emoji_1f347));
                addEmojiItem(cat2, new EmojiItem(0x1f349, R.drawable.emoji_1f349));
                addEmojiItem(cat2, new EmojiItem(0x1f353, R.drawable.emoji_1f353));
                addEmojiItem(cat2, new EmojiItem(0x1f351, R.drawable.emoji_1f351));
                addEmojiItem(cat2, new EmojiItem(0x1f348, R.drawable.emoji_1f348));
                addEmojiItem(cat2, new EmojiItem(0x1f34c, R.drawable.emoji_1f34c));
                addEmojiItem(cat2, new EmojiItem(0x1f350, R.drawable.emoji_1f350));
                addEmojiItem(cat2, new EmojiItem(0x1f34d, R.drawable.emoji_1f34d));
                addEmojiItem(cat2, new EmojiItem(0x1f360, R.drawable.emoji_1f360));
                addEmojiItem(cat2, new EmojiItem(0x1f346, R.drawable.emoji_1f346));
                addEmojiItem(cat2, new EmojiItem(0x1f345, R.drawable.emoji_1f345));
                addEmojiItem(cat2, new EmojiItem(0x1f33d, R.drawable.emoji_1f33d));
                // Ends case 3 without touching cat3 or cat4.
                break;
            // Case 4 builds cat3, the first group whose items include some built from two
            // integers.
            case 4:
                // New map for cat3. The single-integer items come first and the two-integer ones
                // are appended after them, so they iterate last.
                cat3 = new LinkedHashMap<>();
                addEmojiItem(cat3, new EmojiItem(0x1f3e0, R.drawable.emoji_1f3e0));
                addEmojiItem(cat3, new EmojiItem(0x1f3e1, R.drawable.emoji_1f3e1));
                addEmojiItem(cat3, new EmojiItem(0x1f3eb, R.drawable.emoji_1f3eb));
                addEmojiItem(cat3, new EmojiItem(0x1f3e2, R.drawable.emoji_1f3e2));
                addEmojiItem(cat3, new EmojiItem(0x1f3e3, R.drawable.emoji_1f3e3));
                addEmojiItem(cat3, new EmojiItem(0x1f3e5, R.drawable.emoji_1f3e5));
                addEmojiItem(cat3, new EmojiItem(0x1f3e6, R.drawable.emoji_1f3e6));
                addEmojiItem(cat3, new EmojiItem(0x1f3ea, R.drawable.emoji_1f3ea));
                addEmojiItem(cat3, new EmojiItem(0x1f3e9, R.drawable.emoji_1f3e9));
                addEmojiItem(cat3, new EmojiItem(0x1f3e8, R.drawable.emoji_1f3e8));
                addEmojiItem(cat3, new EmojiItem(0x1f492, R.drawable.emoji_1f492));
                addEmojiItem(cat3, new EmojiItem(0x26ea, R.drawable.emoji_26ea));
                addEmojiItem(cat3, new EmojiItem(0x1f3ec, R.drawable.emoji_1f3ec));
                addEmojiItem(cat3, new EmojiItem(0x1f3e4, R.drawable.emoji_1f3e4));
                addEmojiItem(cat3, new EmojiItem(0x1f307, R.drawable.emoji_1f307));
                addEmojiItem(cat3, new EmojiItem(0x1f306, R.drawable.emoji_1f306));
                addEmojiItem(cat3, new EmojiItem(0x1f3ef, R.drawable.emoji_1f3ef));
                addEmojiItem(cat3, new EmojiItem(0x1f3f0, R.drawable.emoji_1f3f0));
                addEmojiItem(cat3, new EmojiItem(0x26fa, R.drawable.emoji_26fa));
                addEmojiItem(cat3, new EmojiItem(0x1f3ed, R.drawable.emoji_1f3ed));
                addEmojiItem(cat3, new EmojiItem(0x1f5fc, R.drawable.emoji_1f5fc));
                addEmojiItem(cat3, new EmojiItem(0x1f5fe, R.drawable.emoji_1f5fe));
                addEmojiItem(cat3, new EmojiItem(0x1f5fb, R.drawable.emoji_1f5fb));
                addEmojiItem(cat3, new EmojiItem(0x1f304, R.drawable.emoji_1f304));
                addEmojiItem(cat3, new EmojiItem(0x1f305, R.drawable.emoji_1f305));
                addEmojiItem(cat3, new EmojiItem(0x1f303, R.drawable.emoji_1f303));
                addEmojiItem(cat3, new EmojiItem(0x1f5fd, R.drawable.emoji_1f5fd));
                addEmojiItem(cat3, new EmojiItem(0x1f309, R.drawable.emoji_1f309));
                addEmojiItem(cat3, new EmojiItem(0x1f3a0, R.drawable.emoji_1f3a0));
                addEmojiItem(cat3, new EmojiItem(0x1f3a1, R.drawable.emoji_1f3a1));
                addEmojiItem(cat3, new EmojiItem(0x26f2, R.drawable.emoji_26f2));
                addEmojiItem(cat3, new EmojiItem(0x1f3a2, R.drawable.emoji_1f3a2));
                addEmojiItem(cat3, new EmojiItem(0x1f6a2, R.drawable.emoji_1f6a2));
                addEmojiItem(cat3, new EmojiItem(0x26f5, R.drawable.emoji_26f5));
                addEmojiItem(cat3, new EmojiItem(0x1f6a4, R.drawable.emoji_1f6a4));
                addEmojiItem(cat3, new EmojiItem(0x1f6a3, R.drawable.emoji_1f6a3));
                addEmojiItem(cat3, new EmojiItem(0x2693, R.drawable.emoji_2693));
                addEmojiItem(cat3, new EmojiItem(0x1f680, R.drawable.emoji_1f680));
                addEmojiItem(cat3, new EmojiItem(0x2708, R.drawable.emoji_2708));
                addEmojiItem(cat3, new EmojiItem(0x1f4ba, R.drawable.emoji_1f4ba));
                addEmojiItem(cat3, new EmojiItem(0x1f681, R.drawable.emoji_1f681));
                addEmojiItem(cat3, new EmojiItem(0x1f682, R.drawable.emoji_1f682));
                addEmojiItem(cat3, new EmojiItem(0x1f68a, R.drawable.emoji_1f68a));
                addEmojiItem(cat3, new EmojiItem(0x1f689, R.drawable.emoji_1f689));
                addEmojiItem(cat3, new EmojiItem(0x1f69e, R.drawable.emoji_1f69e));
                addEmojiItem(cat3, new EmojiItem(0x1f686, R.drawable.emoji_1f686));
                addEmojiItem(cat3, new EmojiItem(0x1f684, R.drawable.emoji_1f684));
                addEmojiItem(cat3, new EmojiItem(0x1f685, R.drawable.emoji_1f685));
                addEmojiItem(cat3, new EmojiItem(0x1f688, R.drawable.emoji_1f688));
                addEmojiItem(cat3, new EmojiItem(0x1f687, R.drawable.emoji_1f687));
                addEmojiItem(cat3, new EmojiItem(0x1f69d, R.drawable.emoji_1f69d));
                addEmojiItem(cat3, new EmojiItem(0x1f68b, R.drawable.emoji_1f68b));
                addEmojiItem(cat3, new EmojiItem(0x1f683, R.drawable.emoji_1f683));
                addEmojiItem(cat3, new EmojiItem(0x1f68e, R.drawable.emoji_1f68e));
                addEmojiItem(cat3, new EmojiItem(0x1f68c, R.drawable.emoji_1f68c));
                addEmojiItem(cat3, new EmojiItem(0x1f68d, R.drawable.emoji_1f68d));
                addEmojiItem(cat3, new EmojiItem(0x1f699, R.drawable.emoji_1f699));
                addEmojiItem(cat3, new EmojiItem(0x1f698, R.drawable.emoji_1f698));
                addEmojiItem(cat3, new EmojiItem(0x1f697, R.drawable.emoji_1f697));
                addEmojiItem(cat3, new EmojiItem(0x1f695, R.drawable.emoji_1f695));
                addEmojiItem(cat3, new EmojiItem(0x1f696, R.drawable.emoji_1f696));
                addEmojiItem(cat3, new EmojiItem(0x1f69b, R.drawable.emoji_1f69b));
                addEmojiItem(cat3, new EmojiItem(0x1f69a, R.drawable.emoji_1f69a));
                addEmojiItem(cat3, new EmojiItem(0x1f6a8, R.drawable.emoji_1f6a8));
                addEmojiItem(cat3, new EmojiItem(0x1f693, R.drawable.emoji_1f693));
                addEmojiItem(cat3, new EmojiItem(0x1f694, R.drawable.emoji_1f694));
                addEmojiItem(cat3, new EmojiItem(0x1f692, R.drawable.emoji_1f692));
                addEmojiItem(cat3, new EmojiItem(0x1f691, R.drawable.emoji_1f691));
                addEmojiItem(cat3, new EmojiItem(0x1f690, R.drawable.emoji_1f690));
                addEmojiItem(cat3, new EmojiItem(0x1f6b2, R.drawable.emoji_1f6b2));
                addEmojiItem(cat3, new EmojiItem(0x1f6a1, R.drawable.emoji_1f6a1));
                addEmojiItem(cat3, new EmojiItem(0x1f69f, R.drawable.emoji_1f69f));
                addEmojiItem(cat3, new EmojiItem(0x1f6a0, R.drawable.emoji_1f6a0));
                addEmojiItem(cat3, new EmojiItem(0x1f69c, R.drawable.emoji_1f69c));
                addEmojiItem(cat3, new EmojiItem(0x1f488, R.drawable.emoji_1f488));
                addEmojiItem(cat3, new EmojiItem(0x1f68f, R.drawable.emoji_1f68f));
                addEmojiItem(cat3, new EmojiItem(0x1f3ab, R.drawable.emoji_1f3ab));
                addEmojiItem(cat3, new EmojiItem(0x1f6a6, R.drawable.emoji_1f6a6));
                addEmojiItem(cat3, new EmojiItem(0x1f6a5, R.drawable.emoji_1f6a5));
                addEmojiItem(cat3, new EmojiItem(0x26a0, R.drawable.emoji_26a0));
                addEmojiItem(cat3, new EmojiItem(0x1f6a7, R.drawable.emoji_1f6a7));
                addEmojiItem(cat3, new EmojiItem(0x1f530, R.drawable.emoji_1f530));
                addEmojiItem(cat3, new EmojiItem(0x26fd, R.drawable.emoji_26fd));
                addEmojiItem(cat3, new EmojiItem(0x1f3ee, R.drawable.emoji_1f3ee));
                addEmojiItem(cat3, new EmojiItem(0x1f3b0, R.drawable.emoji_1f3b0));
                addEmojiItem(cat3, new EmojiItem(0x2668, R.drawable.emoji_2668));
                addEmojiItem(cat3, new EmojiItem(0x1f5ff, R.drawable.emoji_1f5ff));
                addEmojiItem(cat3, new EmojiItem(0x1f3aa, R.drawable.emoji_1f3aa));
                addEmojiItem(cat3, new EmojiItem(0x1f3ad, R.drawable.emoji_1f3ad));
                addEmojiItem(cat3, new EmojiItem(0x1f4cd, R.drawable.emoji_1f4cd));
                addEmojiItem(cat3, new EmojiItem(0x1f6a9, R.drawable.emoji_1f6a9));
                // From here, the items use the three-argument constructor: two integers and one
                // resource id, whose name joins both integers with an underscore, as in
                // emoji_1f1ef_1f1f5. The String key comes from getValue, so getEmojiItem finds
                // these only when given that same String.
                addEmojiItem(cat3, new EmojiItem(0x1f1ef, 0x1f1f5, R.drawable.emoji_1f1ef_1f1f5));
                addEmojiItem(cat3, new EmojiItem(0x1f1f0, 0x1f1f7, R.drawable.emoji_1f1f0_1f1f7));
                addEmojiItem(cat3, new EmojiItem(0x1f1e9, 0x1f1ea, R.drawable.emoji_1f1e9_1f1ea));
                addEmojiItem(cat3, new EmojiItem(0x1f1e8, 0x1f1f3, R.drawable.emoji_1f1e8_1f1f3));
                addEmojiItem(cat3, new EmojiItem(0x1f1fa, 0x1f1f8, R.drawable.emoji_1f1fa_1f1f8));
                addEmojiItem(cat3, new EmojiItem(0x1f1eb, 0x1f1f7, R.drawable.emoji_1f1eb_1f1f7));
                addEmojiItem(cat3, new EmojiItem(0x1f1ea, 0x1f1f8, R.drawable.emoji_1f1ea_1f1f8));
                addEmojiItem(cat3, new EmojiItem(0x1f1ee, 0x1f1f9, R.drawable.emoji_1f1ee_1f1f9));
                addEmojiItem(cat3, new EmojiItem(0x1f1f7, 0x1f1fa, R.drawable.emoji_1f1f7_1f1fa));
                // Last of the ten two-integer items in this case; none of them has a put in
                // addEmojisCategory3.
                addEmojiItem(cat3, new EmojiItem(0x1f1ec, 0x1f1e7, R.drawable.emoji_1f1ec_1f1e7));
                // Ends case 4; cat4 is untouched.
                break;
            // Case 5 builds cat4, the last group getEmojiItem searches, reached there only after
            // the other four missed, or through getCategory(5).
            case 5:
                // Fresh map for cat4. This case mixes single-integer and two-integer items in one
                // list, and their positions in the map follow these lines.
                cat4 = new LinkedHashMap<>();
                // Two-integer items open this case. The first integer is small and is padded to
                // four hex digits in the resource name, so 0x31 with 0x20e3 names emoji_0031_20e3.
                addEmojiItem(cat4, new EmojiItem(0x31, 0x20e3, R.drawable.emoji_0031_20e3));
                addEmojiItem(cat4, new EmojiItem(0x32, 0x20e3, R.drawable.emoji_0032_20e3));
                addEmojiItem(cat4, new EmojiItem(0x33, 0x20e3, R.drawable.emoji_0033_20e3));
                addEmojiItem(cat4, new EmojiItem(0x34, 0x20e3, R.drawable.emoji_0034_20e3));
                addEmojiItem(cat4, new EmojiItem(0x35, 0x20e3, R.drawable.emoji_0035_20e3));
                addEmojiItem(cat4, new EmojiItem(0x36, 0x20e3, R.drawable.emoji_0036_20e3));
                addEmojiItem(cat4, new EmojiItem(0x37, 0x20e3, R.drawable.emoji_0037_20e3));
                addEmojiItem(cat4, new EmojiItem(0x38, 0x20e3, R.drawable.emoji_0038_20e3));
                addEmojiItem(cat4, new EmojiItem(0x39, 0x20e3, R.drawable.emoji_0039_20e3));
                // 0x30 is added after 0x39, so its item iterates tenth in cat4, after the nine
                // two-integer items before it.
                addEmojiItem(cat4, new EmojiItem(0x30, 0x20e3, R.drawable.emoji_0030_20e3));
                // The first single-integer item of this group, and the first key that
                // addEmojisCategory4 puts.
                addEmojiItem(cat4, new EmojiItem(0x1f51f, R.drawable.emoji_1f51f));
                addEmojiItem(cat4, new EmojiItem(0x1f522, R.drawable.emoji_1f522));
                // A two-integer item placed between single-integer ones. In the map it keeps this
                // position, thirteenth, while addEmojisCategory4 has no put for it.
                addEmojiItem(cat4, new EmojiItem(0x23, 0x20e3, R.drawable.emoji_0023_20e3));
                addEmojiItem(cat4, new EmojiItem(0x1f523, R.drawable.emoji_1f523));
                addEmojiItem(cat4, new EmojiItem(0x2b06, R.drawable.emoji_2b06));
                addEmojiItem(cat4, new EmojiItem(0x2b07, R.drawable.emoji_2b07));
                addEmojiItem(cat4, new EmojiItem(0x2b05, R.drawable.emoji_2b05));
                addEmojiItem(cat4, new EmojiItem(0x27a1, R.drawable.emoji_27a1));
                addEmojiItem(cat4, new EmojiItem(0x1f520, R.drawable.emoji_1f520));
                addEmojiItem(cat4, new EmojiItem(0x1f521, R.drawable.emoji_1f521));
                addEmojiItem(cat4, new EmojiItem(0x1f524, R.drawable.emoji_1f524));
                addEmojiItem(cat4, new EmojiItem(0x2197, R.drawable.emoji_2197));
                addEmojiItem(cat4, new EmojiItem(0x2196, R.drawable.emoji_2196));
                addEmojiItem(cat4, new EmojiItem(0x2198, R.drawable.emoji_2198));
                addEmojiItem(cat4, new EmojiItem(0x2199, R.drawable.emoji_2199));
                addEmojiItem(cat4, new EmojiItem(0x2194, R.drawable.emoji_2194));
                addEmojiItem(cat4, new EmojiItem(0x2195, R.drawable.emoji_2195));
                addEmojiItem(cat4, new EmojiItem(0x1f504, R.drawable.emoji_1f504));
                addEmojiItem(cat4, new EmojiItem(0x25c0, R.drawable.emoji_25c0));
                addEmojiItem(cat4, new EmojiItem(0x25b6, R.drawable.emoji_25b6));
                addEmojiItem(cat4, new EmojiItem(0x1f53c, R.drawable.emoji_1f53c));
                addEmojiItem(cat4, new EmojiItem(0x1f53d, R.drawable.emoji_1f53d));
                addEmojiItem(cat4, new EmojiItem(0x21a9, R.drawable.emoji_21a9));
                addEmojiItem(cat4, new EmojiItem(0x21aa, R.drawable.emoji_21aa));
                addEmojiItem(cat4, new EmojiItem(0x2139, R.drawable.emoji_2139));
                addEmojiItem(cat4, new EmojiItem(0x23ea, R.drawable.emoji_23ea));
                addEmojiItem(cat4, new EmojiItem(0x23e9, R.drawable.emoji_23e9));
                addEmojiItem(cat4, new EmojiItem(0x23eb, R.drawable.emoji_23eb));
                addEmojiItem(cat4, new EmojiItem(0x23ec, R.drawable.emoji_23ec));
                addEmojiItem(cat4, new EmojiItem(0x2935, R.drawable.emoji_2935));
                addEmojiItem(cat4, new EmojiItem(0x2934, R.drawable.emoji_2934));
                addEmojiItem(cat4, new EmojiItem(0x1f197, R.drawable.emoji_1f197));
                addEmojiItem(cat4, new EmojiItem(0x1f500, R.drawable.emoji_1f500));
                addEmojiItem(cat4, new EmojiItem(0x1f501, R.drawable.emoji_1f501));
                addEmojiItem(cat4, new EmojiItem(0x1f502, R.drawable.emoji_1f502));
                addEmojiItem(cat4, new EmojiItem(0x1f195, R.drawable.emoji_1f195));
                addEmojiItem(cat4, new EmojiItem(0x1f199, R.drawable.emoji_1f199));
                addEmojiItem(cat4, new EmojiItem(0x1f192, R.drawable.emoji_1f192));
                addEmojiItem(cat4, new EmojiItem(0x1f193, R.drawable.emoji_1f193));
                addEmojiItem(cat4, new EmojiItem(0x1f196, R.drawable.emoji_1f196));
                addEmojiItem(cat4, new EmojiItem(0x1f4f6, R.drawable.emoji_1f4f6));
                addEmojiItem(cat4, new EmojiItem(0x1f3a6, R.drawable.emoji_1f3a6));
                addEmojiItem(cat4, new EmojiItem(0x1f201, R.drawable.emoji_1f201));
                addEmojiItem(cat4, new EmojiItem(0x1f22f, R.drawable.emoji_1f22f));
                addEmojiItem(cat4, new EmojiItem(0x1f233, R.drawable.emoji_1f233));
                addEmojiItem(cat4, new EmojiItem(0x1f235, R.drawable.emoji_1f235));
                addEmojiItem(cat4, new EmojiItem(0x1f234, R.drawable.emoji_1f234));
                addEmojiItem(cat4, new EmojiItem(0x1f232, R.drawable.emoji_1f232));
                addEmojiItem(cat4, new EmojiItem(0x1f250, R.drawable.emoji_1f250));
                addEmojiItem(cat4, new EmojiItem(0x1f239, R.drawable.emoji_1f239));
                addEmojiItem(cat4, new EmojiItem(0x1f23a, R.drawable.emoji_1f23a));
                addEmojiItem(cat4, new EmojiItem(0x1f236, R.drawable.emoji_1f236));
                addEmojiItem(cat4, new EmojiItem(0x1f21a, R.drawable.emoji_1f21a));
                // The resource id stored in each item is the same constant that addEmojisCategory4
                // writes as the buffer value for the same integer, so both paths resolve to one
                // drawable.
                addEmojiItem(cat4, new EmojiItem(0x1f6bb, R.drawable.emoji_1f6bb));
                addEmojiItem(cat4, new EmojiItem(0x1f6b9, R.drawable.emoji_1f6b9));
                addEmojiItem(cat4, new EmojiItem(0x1f6ba, R.drawable.emoji_1f6ba));
                addEmojiItem(cat4, new EmojiItem(0x1f6bc, R.drawable.emoji_1f6bc));
                addEmojiItem(cat4, new EmojiItem(0x1f6be, R.drawable.emoji_1f6be));
                addEmojiItem(cat4, new EmojiItem(0x1f6b0, R.drawable.emoji_1f6b0));
                addEmojiItem(cat4, new EmojiItem(0x1f6ae, R.drawable.emoji_1f6ae));
                addEmojiItem(cat4, new EmojiItem(0x1f17f, R.drawable.emoji_1f17f));
                addEmojiItem(cat4, new EmojiItem(0x267f, R.drawable.emoji_267f));
                addEmojiItem(cat4, new EmojiItem(0x1f6ad, R.drawable.emoji_1f6ad));
                addEmojiItem(cat4, new EmojiItem(0x1f237, R.drawable.emoji_1f237));
                addEmojiItem(cat4, new EmojiItem(0x1f238, R.drawable.emoji_1f238));
                addEmojiItem(cat4, new EmojiItem(0x1f202, R.drawable.emoji_1f202));
                addEmojiItem(cat4, new EmojiItem(0x24c2, R.drawable.emoji_24c2));
                addEmojiItem(cat4, new EmojiItem(0x1f6c2, R.drawable.emoji_1f6c2));
                addEmojiItem(cat4, new EmojiItem(0x1f6c4, R.drawable.emoji_1f6c4));
                addEmojiItem(cat4, new EmojiItem(0x1f6c5, R.drawable.emoji_1f6c5));
                addEmojiItem(cat4, new EmojiItem(0x1f6c3, R.drawable.emoji_1f6c3));
                addEmojiItem(cat4, new EmojiItem(0x1f251, R.drawable.emoji_1f251));
                addEmojiItem(cat4, new EmojiItem(0x3299, R.drawable.emoji_3299));
                addEmojiItem(cat4, new EmojiItem(0x3297, R.drawable.emoji_3297));
                addEmojiItem(cat4, new EmojiItem(0x1f191, R.drawable.emoji_1f191));
                addEmojiItem(cat4, new EmojiItem(0x1f198, R.drawable.emoji_1f198));
                addEmojiItem(cat4, new EmojiItem(0x1f194, R.drawable.emoji_1f194));
                addEmojiItem(cat4, new EmojiItem(0x1f6ab, R.drawable.emoji_1f6ab));
                addEmojiItem(cat4, new EmojiItem(0x1f51e, R.drawable.emoji_1f51e));
                addEmojiItem(cat4, new EmojiItem(0x1f4f5, R.drawable.emoji_1f4f5));
                addEmojiItem(cat4, new EmojiItem(0x1f6af, R.drawable.emoji_1f6af));
                addEmojiItem(cat4, new EmojiItem(0x1f6b1, R.drawable.emoji_1f6b1));
                addEmojiItem(cat4, new EmojiItem(0x1f6b3, R.drawable.emoji_1f6b3));
                addEmojiItem(cat4, new EmojiItem(0x1f6b7, R.drawable.emoji_1f6b7));
                addEmojiItem(cat4, new EmojiItem(0x1f6b8, R.drawable.emoji_1f6b8));
                addEmojiItem(cat4, new EmojiItem(0x26d4, R.drawable.emoji_26d4));
                addEmojiItem(cat4, new EmojiItem(0x2733, R.drawable.emoji_2733));
                addEmojiItem(cat4, new EmojiItem(0x2747, R.drawable.emoji_2747));
                addEmojiItem(cat4, new EmojiItem(0x274e, R.drawable.emoji_274e));
                addEmojiItem(cat4, new EmojiItem(0x2705, R.drawable.emoji_2705));
                addEmojiItem(cat4, new EmojiItem(0x2734, R.drawable.emoji_2734));
                addEmojiItem(cat4, new EmojiItem(0x1f49f, R.drawable.emoji_1f49f));
                addEmojiItem(cat4, new EmojiItem(0x1f19a, R.drawable.emoji_1f19a));
                addEmojiItem(cat4, new EmojiItem(0x1f4f3, R.drawable.emoji_1f4f3));
                addEmojiItem(cat4, new EmojiItem(0x1f4f4, R.drawable.emoji_1f4f4));
                addEmojiItem(cat4, new EmojiItem(0x1f170, R.drawable.emoji_1f170));
                addEmojiItem(cat4, new EmojiItem(0x1f171, R.drawable.emoji_1f171));
                addEmojiItem(cat4, new EmojiItem(0x1f18e, R.drawable.emoji_1f18e));
                addEmojiItem(cat4, new EmojiItem(0x1f17e, R.drawable.emoji_1f17e));
                addEmojiItem(cat4, new EmojiItem(0x1f4a0, R.drawable.emoji_1f4a0));
                addEmojiItem(cat4, new EmojiItem(0x27bf, R.drawable.emoji_27bf));
                addEmojiItem(cat4, new EmojiItem(0x267b, R.drawable.emoji_267b));
                addEmojiItem(cat4, new EmojiItem(0x2648, R.drawable.emoji_2648));
                addEmojiItem(cat4, new EmojiItem(0x2649, R.drawable.emoji_2649));
                addEmojiItem(cat4, new EmojiItem(0x264a, R.drawable.emoji_264a));
                addEmojiItem(cat4, new EmojiItem(0x264b, R.drawable.emoji_264b));
                addEmojiItem(cat4, new EmojiItem(0x264c, R.drawable.emoji_264c));
                addEmojiItem(cat4, new EmojiItem(0x264d, R.drawable.emoji_264d));
                addEmojiItem(cat4, new EmojiItem(0x264e, R.drawable.emoji_264e));
                addEmojiItem(cat4, new EmojiItem(0x264f, R.drawable.emoji_264f));
                addEmojiItem(cat4, new EmojiItem(0x2650, R.drawable.emoji_2650));
                addEmojiItem(cat4, new EmojiItem(0x2651, R.drawable.emoji_2651));
                addEmojiItem(cat4, new EmojiItem(0x2652, R.drawable.emoji_2652));
                addEmojiItem(cat4, new EmojiItem(0x2653, R.drawable.emoji_2653));
                addEmojiItem(cat4, new EmojiItem(0x26ce, R.drawable.emoji_26ce));
                addEmojiItem(cat4, new EmojiItem(0x1f52f, R.drawable.emoji_1f52f));
                addEmojiItem(cat4, new EmojiItem(0x1f3e7, R.drawable.emoji_1f3e7));
                addEmojiItem(cat4, new EmojiItem(0x1f4b9, R.drawable.emoji_1f4b9));
                addEmojiItem(cat4, new EmojiItem(0x1f4b2, R.drawable.emoji_1f4b2));
                addEmojiItem(cat4, new EmojiItem(0x1f4b1, R.drawable.emoji_1f4b1));
                // 0x00a9 is written with leading zeros in both the literal and the resource name.
                // The literal's value is just 169, the same as 0xa9.
                addEmojiItem(cat4, new EmojiItem(0x00a9, R.drawable.emoji_00a9));
                addEmojiItem(cat4, new EmojiItem(0x00ae, R.drawable.emoji_00ae));
                addEmojiItem(cat4, new EmojiItem(0x2122, R.drawable.emoji_2122));
                addEmojiItem(cat4, new EmojiItem(0x274c, R.drawable.emoji_274c));
                addEmojiItem(cat4, new EmojiItem(0x203c, R.drawable.emoji_203c));
                addEmojiItem(cat4, new EmojiItem(0x2049, R.drawable.emoji_2049));
                addEmojiItem(cat4, new EmojiItem(0x2757, R.drawable.emoji_2757));
                addEmojiItem(cat4, new EmojiItem(0x2753, R.drawable.emoji_2753));
                addEmojiItem(cat4, new EmojiItem(0x2755, R.drawable.emoji_2755));
                addEmojiItem(cat4, new EmojiItem(0x2754, R.drawable.emoji_2754));
                addEmojiItem(cat4, new EmojiItem(0x2b55, R.drawable.emoji_2b55));
                addEmojiItem(cat4, new EmojiItem(0x1f51d, R.drawable.emoji_1f51d));
                addEmojiItem(cat4, new EmojiItem(0x1f51a, R.drawable.emoji_1f51a));
                addEmojiItem(cat4, new EmojiItem(0x1f519, R.drawable.emoji_1f519));
                addEmojiItem(cat4, new EmojiItem(0x1f51b, R.drawable.emoji_1f51b));
                addEmojiItem(cat4, new EmojiItem(0x1f51c, R.drawable.emoji_1f51c));
                addEmojiItem(cat4, new EmojiItem(0x1f503, R.drawable.emoji_1f503));
                addEmojiItem(cat4, new EmojiItem(0x1f55b, R.drawable.emoji_1f55b));
                addEmojiItem(cat4, new EmojiItem(0x1f567, R.drawable.emoji_1f567));
                addEmojiItem(cat4, new EmojiItem(0x1f550, R.drawable.emoji_1f550));
                addEmojiItem(cat4, new EmojiItem(0x1f55c, R.drawable.emoji_1f55c));
                addEmojiItem(cat4, new EmojiItem(0x1f551, R.drawable.emoji_1f551));
                addEmojiItem(cat4, new EmojiItem(0x1f55d, R.drawable.emoji_1f55d));
                addEmojiItem(cat4, new EmojiItem(0x1f552, R.drawable.emoji_1f552));
                addEmojiItem(cat4, new EmojiItem(0x1f55e, R.drawable.emoji_1f55e));
                addEmojiItem(cat4, new EmojiItem(0x1f553, R.drawable.emoji_1f553));
                addEmojiItem(cat4, new EmojiItem(0x1f55f, R.drawable.emoji_1f55f));
                addEmojiItem(cat4, new EmojiItem(0x1f554, R.drawable.emoji_1f554));
                addEmojiItem(cat4, new EmojiItem(0x1f560, R.drawable.emoji_1f560));
                addEmojiItem(cat4, new EmojiItem(0x1f555, R.drawable.emoji_1f555));
                addEmojiItem(cat4, new EmojiItem(0x1f556, R.drawable.emoji_1f556));
                addEmojiItem(cat4, new EmojiItem(0x1f557, R.drawable.emoji_1f557));
                addEmojiItem(cat4, new EmojiItem(0x1f558, R.drawable.emoji_1f558));
                addEmojiItem(cat4, new EmojiItem(0x1f559, R.drawable.emoji_1f559));
                addEmojiItem(cat4, new EmojiItem(0x1f55a, R.drawable.emoji_1f55a));
                addEmojiItem(cat4, new EmojiItem(0x1f561, R.drawable.emoji_1f561));
                addEmojiItem(cat4, new EmojiItem(0x1f562, R.drawable.emoji_1f562));
                addEmojiItem(cat4, new EmojiItem(0x1f563, R.drawable.emoji_1f563));
                addEmojiItem(cat4, new EmojiItem(0x1f564, R.drawable.emoji_1f564));
                addEmojiItem(cat4, new EmojiItem(0x1f565, R.drawable.emoji_1f565));
                addEmojiItem(cat4, new EmojiItem(0x1f566, R.drawable.emoji_1f566));
                addEmojiItem(cat4, new EmojiItem(0x2716, R.drawable.emoji_2716));
                addEmojiItem(cat4, new EmojiItem(0x2795, R.drawable.emoji_2795));
                addEmojiItem(cat4, new EmojiItem(0x2796, R.drawable.emoji_2796));
                addEmojiItem(cat4, new EmojiItem(0x2797, R.drawable.emoji_2797));
                addEmojiItem(cat4, new EmojiItem(0x2660, R.drawable.emoji_2660));
                addEmojiItem(cat4, new EmojiItem(0x2665, R.drawable.emoji_2665));
                addEmojiItem(cat4, new EmojiItem(0x2663, R.drawable.emoji_2663));
                addEmojiItem(cat4, new EmojiItem(0x2666, R.drawable.emoji_2666));
                addEmojiItem(cat4, new EmojiItem(0x1f4ae, R.drawable.emoji_1f4ae));
                addEmojiItem(cat4, new EmojiItem(0x1f4af, R.drawable.emoji_1f4af));
                addEmojiItem(cat4, new EmojiItem(0x2714, R.drawable.emoji_2714));
                addEmojiItem(cat4, new EmojiItem(0x2611, R.drawable.emoji_2611));
                addEmojiItem(cat4, new EmojiItem(0x1f518, R.drawable.emoji_1f518));
                addEmojiItem(cat4, new EmojiItem(0x1f517, R.drawable.emoji_1f517));
                addEmojiItem(cat4, new EmojiItem(0x27b0, R.drawable.emoji_27b0));
                addEmojiItem(cat4, new EmojiItem(0x3030, R.drawable.emoji_3030));
                addEmojiItem(cat4, new EmojiItem(0x303d, R.drawable.emoji_303d));
                addEmojiItem(cat4, new EmojiItem(0x1f531, R.drawable.emoji_1f531));
                addEmojiItem(cat4, new EmojiItem(0x25fc, R.drawable.emoji_25fc));
                addEmojiItem(cat4, new EmojiItem(0x25fb, R.drawable.emoji_25fb));
                addEmojiItem(cat4, new EmojiItem(0x25fe, R.drawable.emoji_25fe));
                addEmojiItem(cat4, new EmojiItem(0x25fd, R.drawable.emoji_25fd));
                addEmojiItem(cat4, new EmojiItem(0x25aa, R.drawable.emoji_25aa));
                addEmojiItem(cat4, new EmojiItem(0x25ab, R.drawable.emoji_25ab));
                addEmojiItem(cat4, new EmojiItem(0x1f53a, R.drawable.emoji_1f53a));
                addEmojiItem(cat4, new EmojiItem(0x1f532, R.drawable.emoji_1f532));
                addEmojiItem(cat4, new EmojiItem(0x1f533, R.drawable.emoji_1f533));
                addEmojiItem(cat4, new EmojiItem(0x26ab, R.drawable.emoji_26ab));
                addEmojiItem(cat4, new EmojiItem(0x26aa, R.drawable.emoji_26aa));
                addEmojiItem(cat4, new EmojiItem(0x1f534, R.drawable.emoji_1f534));
                addEmojiItem(cat4, new EmojiItem(0x1f535, R.drawable.emoji_1f535));
                addEmojiItem(cat4, new EmojiItem(0x1f53b, R.drawable.emoji_1f53b));
                addEmojiItem(cat4, new EmojiItem(0x2b1c, R.drawable.emoji_2b1c));
                addEmojiItem(cat4, new EmojiItem(0x2b1b, R.drawable.emoji_2b1b));
                addEmojiItem(cat4, new EmojiItem(0x1f536, R.drawable.emoji_1f536));
                addEmojiItem(cat4, new EmojiItem(0x1f537, R.drawable.emoji_1f537));
                addEmojiItem(cat4, new EmojiItem(0x1f538, R.drawable.emoji_1f538));
                addEmojiItem(cat4, new EmojiItem(0x1f539, R.drawable.emoji_1f539));
                // Ends case 5, the last case that fills a field.
                break;
            // Numbers outside 1 to 5 build nothing and leave every field as it was.
            // checkCategoryPopulated and the getCategoryN methods only pass 1 to 5.
            default:
                break;
        }
    }
}
