/*
 * Holds Linkify transform filters and case-insensitive, whole-word keyword patterns, plus a
 * linkify method that marks up a TextView's current text. Each filter either builds an in-app path
 * from the match, such as a people, object search or place search path, or ignores the match. A
 * filter that ignores the match returns one fixed path under a /web/, /places/search/ or /market/
 * prefix. linkify itself applies only the platform's built-in link kinds.
 */
package com.obmeza.android.utils;

import android.text.util.Linkify;
import android.text.util.Linkify.TransformFilter;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LinkUtils {

    /**
     * Class.toString gives the text "class " followed by the full class name.
     */
    private static final String LOG_TAG = LinkUtils.class.toString();

    /**
     * Returns capture group 1, so it needs a pattern with at least one capturing group; otherwise
     * group(1) throws IndexOutOfBoundsException.
     */
    private static final TransformFilter sGroupTransformFilter = new TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            return match.group(1);
        }
    };

    /**
     * Prefixes capture group 1. A group that did not take part in the match is null, which
     * produces "/people/null".
     */
    private static final TransformFilter sPersonTransformFilter = new TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            return "/people/" + match.group(1);
        }
    };

    private static final TransformFilter sObjectSearchTransformFilter = new TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            return "/objects/search/" + match.group(1);
        }
    };

    /**
     * \b anchors each keyword as a whole word in any letter case, so a longer word that contains
     * the keyword does not match.
     */
    private final static Pattern BMW_PATTERN = Pattern.compile("\\bbmw\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Ignores the match, so every occurrence of the keyword links to one fixed path under /web/.
     */
    private static final TransformFilter sBMWTransformFilter = new TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            return "/web/www.bmw.mobi/bmwmobi/sx96a0b3b6xs/en/1_0_main.cml?country_id=1";
        }
    };

    /**
     * Each alternative is a whole word, so "cars" matches while "car" and "carsharing" do not.
     */
    private final static Pattern FORD_PATTERN = Pattern.compile("\\bford\\b|\\bdiriving\\b|\\bluxury\\b|\\bcars\\b|\\bvehicle\\b|\\bsuv\\b|\\btruck\\b|\\bsport\\b|\\blincoln\\b", Pattern.CASE_INSENSITIVE);

    private static final TransformFilter sFordTransformFilter = new TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            return "/web/m.fordvehicles.com";
        }
    };

    /**
     * "break" also matches inside phrases such as "coffee break", where the coffee pattern matches
     * the other word.
     */
    private final static Pattern DOUBLETREE_PATTERN = Pattern.compile("\\bvacation\\b|\\bgetaway\\b|\\bairport\\b|\\bbreak\\b", Pattern.CASE_INSENSITIVE);

    private static final TransformFilter sDoubletreeTransformFilter = new TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            return "/web/mobile.usablenet.com/mt/doubletree1.hilton.com/en_US/dt/index.do";
        }
    };

    /**
     * "sunny" matches here but not the weather pattern's "sun", because no word boundary follows
     * its "sun". The hyphen in "time-off" is a non-word character, so the keyword still matches as
     * one unit.
     */
    private final static Pattern STARWOOD_PATTERN = Pattern.compile("\\bhotel\\b|\\bhawaii\\b|\\btime-off\\b|\\bsunny\\b", Pattern.CASE_INSENSITIVE);

    private static final TransformFilter sStarwoodTransformFilter = new TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            return "/web/mobile.usablenet.com/mt/www.starwoodhotels.com/preferredguest/index.html";
        }
    };

    private final static Pattern RESTAURANT_PATTERN = Pattern.compile("\\brestaurant\\b|\\bcafe\\b|\\bshop\\b", Pattern.CASE_INSENSITIVE);

    private static final TransformFilter sRestaurantTransformFilter = new TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            // Uses the whole match with its original case, so "Cafe" gives "/places/search/Cafe".
            return "/places/search/" + match.group();
        }
    };

    private final static Pattern STARBUCKS_PATTERN = Pattern.compile("\\bcoffee\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Maps the keyword to a fixed place search rather than to the keyword itself.
     */
    private static final TransformFilter sStarbucksTransformFilter = new TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            return "/places/search/starbucks";
        }
    };

    /**
     * Each of the four weather words, such as "rain" or "snow", leads to the same fixed path.
     */
    private final static Pattern WEATHER_PATTERN = Pattern.compile("\\bweather\\b|\\bsun\\b|\\bsnow\\b|\\brain\\b", Pattern.CASE_INSENSITIVE);

    private static final TransformFilter sWeatherTransformFilter = new TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            return "/web/mw.weather.com";
        }
    };

    /**
     * Matches the singular only: "places" has no word boundary after "place", so it does not
     * match.
     */
    private final static Pattern PLACE_PATTERN = Pattern.compile("\\bplace\\b", Pattern.CASE_INSENSITIVE);

    private static final TransformFilter sPlaceTransformFilter = new TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            return "/web/www.google.com/m/local";
        }
    };

    private final static Pattern TRAFFIC_PATTERN = Pattern.compile("\\btraffic\\b", Pattern.CASE_INSENSITIVE);

    private static final TransformFilter sTrafficTransformFilter = new TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            return "/web/mobi.traffic.com/traffic/?";
        }
    };

    /**
     * As with "places", the plural "allergies" does not match.
     */
    private final static Pattern ALLERGY_PATTERN = Pattern.compile("\\ballergy\\b", Pattern.CASE_INSENSITIVE);

    private static final TransformFilter sAllergyTransformFilter = new TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            return "/web/mobile.claritin.com";
        }
    };

    /**
     * The second alternative is a three-word phrase whose single spaces must match literally, so
     * two spaces or a line break between the words prevent a match.
     */
    private final static Pattern GYM_PATTERN = Pattern.compile("\\bgym\\b|\\b24 hour fitness\\b", Pattern.CASE_INSENSITIVE);

    private static final TransformFilter sGymTransformFilter = new TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            return "/web/www.24hourfitness.com/mobile_index.html?";
        }
    };

    private final static Pattern ESPN_PATTERN = Pattern.compile("\\bespn\\b", Pattern.CASE_INSENSITIVE);

    private static final TransformFilter sEspnTransformFilter = new TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            // A /market/ path naming an app package, unlike the /web/ targets.
            return "/market/details?id=com.espn.score_center";
        }
    };

    private final static Pattern ATM_PATTERN = Pattern.compile("\\batm\\b", Pattern.CASE_INSENSITIVE);

    private static final TransformFilter sAtmTransformFilter = new TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            return "/web/bankofamerica.via.infonow.net/locator/mobileloc/#_locations";
        }
    };

    private final static Pattern GAGA_PATTERN = Pattern.compile("\\bgaga\\b", Pattern.CASE_INSENSITIVE);

    private static final TransformFilter sGagaTransformFilter = new TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            return "/web/m.ladygaga.com";
        }
    };

    private final static Pattern BEER_PATTERN = Pattern.compile("\\bbeer\\b", Pattern.CASE_INSENSITIVE);

    private static final TransformFilter sBeerTransformFilter = new TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            return "/web/www.heineken.com/AgeGateway.aspx";
        }
    };

    /**
     * The order of the alternatives does not matter here: on "shipping", \bship\b fails at the
     * missing boundary and \bshipping\b then matches.
     */
    private final static Pattern UPS_PATTERN = Pattern.compile("\\bups\\b|\\bprinting\\b|\\bprint\\b|\\bship\\b|\\bshipping\\b|\\bpassport\\b|\\bpackage\\b|\\bmailbox\\b|\\bcopy\\b|\\bmoving\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Every one of these ten keywords leads to the same place search.
     */
    private static final TransformFilter sUPSTransformFilter = new TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            return "/places/search/ups";
        }
    };

    /**
     * Not final, and null as declared, unlike the pairs above.
     */
    private static Pattern TEST_PATTERN = null;
    private static TransformFilter sTestTransformFilter = null;

    /**
     * Works on the view's current text. Setting the mask to zero stops later setText calls from
     * adding links automatically, and addLinks then adds web URL, email, phone and map address
     * links once.
     */
    public static void linkify(TextView view) {
        view.setAutoLinkMask(0);
        Linkify.addLinks(view, Linkify.ALL);
    }

}
