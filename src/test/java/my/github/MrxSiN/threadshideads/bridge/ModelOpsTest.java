/*
 * The core's feed model rules: the one ad rule over an item's object graph, list boundaries with
 * their copies and replacement failures, the Pando filter, and the candidate decisions.
 */
package my.github.MrxSiN.threadshideads.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import my.github.MrxSiN.threadshideads.ui.AndroidViews;

/**
 * Policy wraps the native core loaded with AndroidViews. Every rule below is answered by that
 * core, so these tests pin its behaviour through the Java entry points.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelOpsTest {

    /**
     * SPONSORED is the constant the ad rule treats as an ad unit type, and POST is the control
     * that must not match.
     */
    enum Unit { POST, SPONSORED }

    /** An app object holding one value. */
    static final class Node {
        /**
         * As a field, child adds one level of object depth, and nest uses this to place a value at
         * an exact depth.
         */
        final Object child;

        Node(Object child) {
            this.child = child;
        }
    }

    /** An immutable list type that no copy fits. */
    static final class Sealed extends AbstractList<Object> {
        /**
         * AbstractList's set, add and remove throw by default, so this list cannot be cleaned in
         * place, and a parameter typed Sealed cannot take an ArrayList copy either.
         */
        final List<Object> items;

        Sealed(Object... items) {
            this.items = List.of(items);
        }

        @Override public Object get(int i) { return items.get(i); }

        @Override public int size() { return items.size(); }
    }

    /** A hooked call's frame. */
    static final class Frame implements CallFrame {
        final Object[] args;
        final Class<?>[] types;
        /**
         * This field is mutable so that setResult can write back a filtered list, which the tests
         * then read.
         */
        Object result;

        Frame(Object result, Class<?>[] types, Object... args) {
            this.result = result;
            this.types = types;
            this.args = args;
        }

        @Override public int argumentCount() { return args.length; }
        @Override public Class<?> parameterType(int i) { return types[i]; }
        /**
         * Every frame reports List as its return type, whatever its result holds.
         */
        @Override public Class<?> returnType() { return List.class; }
        @Override public Object argument(int i) { return args[i]; }
        @Override public Object result() { return result; }
        @Override public void setArgument(int i, Object value) { args[i] = value; }
        @Override public void setResult(Object value) { result = value; }
    }

    private final Policy policy = new Policy(NativeCore.load(new AndroidViews()));
    /**
     * Each ad in these tests carries the is_ad marker one field below the top object.
     */
    private final Object ad = new Node(Map.of("is_ad", true));
    private final Object post = new Node("post");

    /**
     * For example, nest(2, v) gives Node(Node(v)), which puts v at field depth 2.
     */
    private static Object nest(int depth, Object value) {
        return depth == 0 ? value : new Node(nest(depth - 1, value));
    }

    private static String reports(List<Policy.Report> reports) {
        StringBuilder out = new StringBuilder();
        for (Policy.Report r : reports) out.append(r.site + "," + r.index + "," + r.count + " ");
        return out.toString().trim();
    }

    @Test
    public void adRuleReadsMarkersLabelsAndUnitTypesWithinTheFieldDepth() {
        // A marker counts only with a true, non-zero or non-empty value. A label must equal
        // Sponsored once its spaces are trimmed; starting with the word is not enough.
        assertTrue(policy.looksLikeAd(new Node(Map.of("is_ad", true))));
        assertTrue(policy.looksLikeAd(Map.of("adId", 42L)));
        assertTrue(policy.looksLikeAd(Map.of("ad_metadata", List.of("x"))));
        assertFalse(policy.looksLikeAd(Map.of("is_ad", false, "adId", 0, "ad_metadata", "")));
        assertTrue(policy.looksLikeAd(List.of(" Sponsored ")));
        assertFalse(policy.looksLikeAd(List.of("Sponsored by my mum")));
        assertTrue(policy.looksLikeAd(new Object[]{Unit.SPONSORED}));
        assertFalse(policy.looksLikeAd(new Object[]{Unit.POST}));
        // Six wrappers still find the label, but seven put it past the field depth the rule walks.
        assertTrue(policy.looksLikeAd(nest(6, "Sponsored")));
        assertFalse(policy.looksLikeAd(nest(7, "Sponsored")));
    }

    @Test
    public void boundariesCleanListsInPlaceOrWriteBackACopyOrReportTheFailure() {
        // Argument 0 is an immutable List, argument 1 a Sealed that no copy fits, and argument 2 a
        // mutable ArrayList. Each holds one ad.
        Frame before = new Frame(null, new Class<?>[]{List.class, Sealed.class, List.class},
                List.of(post, ad), new Sealed(ad, post), new ArrayList<>(Arrays.asList(ad, post)));
        Object sealed = before.args[1];
        // Each report reads site,index,count. Both List arguments report site 1 with one removal,
        // and the Sealed argument at index 1 reports site 5.
        assertEquals("1,0,1 5,1,1 1,2,1", reports(policy.boundaryBefore(before)));
        // The immutable argument is swapped for an ArrayList copy without the ad. The Sealed
        // argument stays the very same object, ad included.
        assertEquals(ArrayList.class, before.args[0].getClass());
        assertEquals(List.of(post), before.args[0]);
        assertSame(sealed, before.args[1]);
        assertEquals(List.of(post), before.args[2]);

        Frame after = new Frame(List.of(ad, post, ad), new Class<?>[]{List.class},
                new ArrayList<>(Arrays.asList(post, ad)));
        // The argument [post, ad] reports site 2 with one removal. The result [ad, post, ad]
        // reports site 3 at index 255 with count 2 for its two ads, and becomes [post].
        assertEquals("2,0,1 3,255,2", reports(policy.boundaryAfter(after, false)));
        assertEquals(List.of(post), after.result);
        Frame threw = new Frame(List.of(ad), new Class<?>[0]);
        // When the hooked call threw, nothing is filtered or reported, even though the result
        // holds an ad.
        assertEquals("", reports(policy.boundaryAfter(threw, true)));
    }

    @Test
    public void pandoFilterReplacesTheListOrFailsWhenNoCopyFits() {
        // An immutable List is replaced by a filtered copy. A Sealed list still counts its one ad
        // but cannot be replaced, and a list without ads gives NONE.
        Policy.PandoFilter replaced = policy.pandoFilter(List.of(ad, post), List.class);
        assertEquals(Policy.PandoFilter.REPLACED, replaced.action);
        assertEquals(List.of(post), replaced.result);
        assertEquals(1, replaced.removed);
        Policy.PandoFilter failed = policy.pandoFilter(new Sealed(post, ad), Sealed.class);
        assertEquals(Policy.PandoFilter.REPLACE_FAILED, failed.action);
        assertEquals(1, failed.removed);
        assertEquals(Policy.PandoFilter.NONE, policy.pandoFilter(List.of(post), List.class).action);
    }

    /**
     * These methods serve only as reflection targets whose signatures the candidate rules judge;
     * their bodies never run.
     */
    boolean shouldInject(long feed, int position) { return false; }
    boolean canInject(int feed, int position) { return false; }
    public void onPage(int page, int offset, List<Object> items) { }
    public List<Object> merge(List<Object> page) { return page; }
    public boolean shouldInsertAds() { return true; }
    public boolean isAdFree() { return true; }

    @Test
    public void decisionsAnswerFromTheCountOfAcceptedCandidates() throws Exception {
        Method inject = getClass().getDeclaredMethod("shouldInject", long.class, int.class);
        Method other = getClass().getDeclaredMethod("canInject", int.class, int.class);
        // shouldInject(long, int) returning boolean is accepted, while isAdFree() is not.
        assertTrue(policy.injectorMethod(inject));
        assertFalse(policy.injectorMethod(getClass().getDeclaredMethod("isAdFree")));
        // Reading the decision consumes the accepted count. One candidate gives INSTALL, the next
        // read finds NONE, and the two candidates offered afterwards give AMBIGUOUS.
        assertEquals(Policy.DECISION_INSTALL, policy.injectorDecision());
        assertEquals(Policy.DECISION_NONE, policy.injectorDecision());
        policy.injectorMethod(inject);
        policy.injectorMethod(other);
        assertEquals(Policy.DECISION_AMBIGUOUS, policy.injectorDecision());

        Method page = getClass().getMethod("onPage", int.class, int.class, List.class);
        for (int i = 0; i < 5; i++) assertTrue(policy.primaryCandidate(page));
        // Five accepted primary candidates read back as the pair [1, 5].
        assertEquals("[1, 5]", Arrays.toString(policy.primaryDecision()));

        // The broad rule weighs this marks array as well as the signature. With every mark false,
        // even shouldInsertAds is skipped.
        boolean[] marked = {false, true};
        Method merge = getClass().getMethod("merge", List.class);
        Method insert = getClass().getMethod("shouldInsertAds");
        Method adFree = getClass().getMethod("isAdFree");
        // merge(List) returning a List is classed as a list candidate and shouldInsertAds as a
        // boolean one, while isAdFree is skipped.
        assertEquals(Policy.BROAD_LIST, policy.broadCandidate(merge, marked));
        assertEquals(Policy.BROAD_BOOLEAN, policy.broadCandidate(insert, marked));
        assertEquals(Policy.BROAD_SKIP, policy.broadCandidate(adFree, marked));
        assertEquals(Policy.BROAD_SKIP, policy.broadCandidate(insert, new boolean[2]));
    }
}
