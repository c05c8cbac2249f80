package com.welretia.cn.sub.video.vast.parser;

import com.welretia.cn.sub.video.util.AdLogger;
import com.welretia.cn.sub.video.util.AdRequestContext;
import com.welretia.cn.sub.video.vast.model.TRACKING_EVENTS_TYPE;
import com.welretia.cn.sub.video.vast.model.VASTClicks;
import com.welretia.cn.sub.video.vast.model.VASTCompanionAd;
import com.welretia.cn.sub.video.vast.model.VASTCreative;
import com.welretia.cn.sub.video.vast.model.VASTIcon;
import com.welretia.cn.sub.video.vast.model.VASTModel;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a VAST document into a {@link VASTModel}, following each Wrapper's VASTAdTagURI to the
 * InLine ad and keeping the wrappers' impression, error, tracking and click-tracking URLs.
 */
public class VastParser {
    /** VAST error codes parse returns. */
    public static final int XML_ERROR = 100, URI_ERROR = 301, WRAPPER_LIMIT = 302, NO_AD = 303,
            NO_MEDIA = 403;
    private static final int MAX_WRAPPERS = 5;

    private final AdRequestContext requestContext;
    private VASTModel ad;

    public VastParser(AdRequestContext requestContext) {
        this.requestContext = requestContext;
    }

    /** Loads the ad at url; 0 on success, else one of the VAST error codes above. */
    public int parse(String url) {
        List<Element> chain = new ArrayList<>();
        for (int depth = 0; depth <= MAX_WRAPPERS; depth++) {
            Element root;
            try (InputStream in = requestContext.open(url)) {
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getDocumentElement();
            } catch (IOException e) {
                AdLogger.logInfo("VAST fetch failed: " + e);
                return URI_ERROR;
            } catch (Exception e) {
                AdLogger.logInfo("VAST document unreadable: " + e);
                return XML_ERROR;
            }
            Element inline = first(root, "InLine");
            Element wrapper = first(root, "Wrapper");
            if (inline != null) {
                chain.add(inline);
                try {
                    return read(chain);
                } catch (RuntimeException e) {
                    AdLogger.logInfo("VAST value unreadable: " + e);
                    return XML_ERROR;
                }
            }
            if (wrapper == null || first(wrapper, "VASTAdTagURI") == null) {
                return NO_AD;
            }
            chain.add(wrapper);
            url = text(first(wrapper, "VASTAdTagURI"));
        }
        return WRAPPER_LIMIT;
    }

    public VASTModel getAd() {
        return ad;
    }

    /** Builds the ad from the InLine, the last of chain, and the wrappers before it. */
    private int read(List<Element> chain) {
        Element inline = chain.get(chain.size() - 1);
        Element linear = first(inline, "Linear");
        Element media = null;
        for (Element file : all(linear, "MediaFile")) {
            String type = file.getAttribute("type");
            if (media == null && (type.equals("video/mp4") || type.equals("video/3gpp"))) {
                media = file;
            }
        }
        if (media == null) {
            return linear == null ? NO_AD : NO_MEDIA;
        }
        ArrayList<String> impressions = new ArrayList<>();
        ArrayList<String> errors = new ArrayList<>();
        ArrayList<String> clickTracking = new ArrayList<>();
        HashMap<TRACKING_EVENTS_TYPE, ArrayList<String>> trackings = new HashMap<>();
        for (Element element : chain) {
            impressions.addAll(texts(element, "Impression"));
            errors.addAll(texts(element, "Error"));
            Element elementLinear = first(element, "Linear");
            clickTracking.addAll(texts(elementLinear, "ClickTracking"));
            for (Element tracking : all(elementLinear, "Tracking")) {
                for (TRACKING_EVENTS_TYPE type : TRACKING_EVENTS_TYPE.values()) {
                    if (type.name().equals(tracking.getAttribute("event"))) {
                        if (!trackings.containsKey(type)) {
                            trackings.put(type, new ArrayList<String>());
                        }
                        trackings.get(type).add(text(tracking));
                    }
                }
            }
        }
        ArrayList<VASTIcon> icons = new ArrayList<>();
        for (Element icon : all(linear, "Icon")) {
            icons.add(new VASTIcon(size(icon, "width"), size(icon, "height"),
                    icon.getAttribute("xPosition"), icon.getAttribute("yPosition"),
                    text(first(icon, "HTMLResource")), text(first(icon, "IFrameResource")),
                    text(first(icon, "StaticResource")), new VASTClicks(
                    text(first(icon, "IconClickThrough")), texts(icon, "IconClickTracking"), null)));
        }
        ArrayList<VASTCompanionAd> companions = new ArrayList<>();
        for (Element companion : all(inline, "Companion")) {
            ArrayList<String> views = new ArrayList<>();
            for (Element tracking : all(companion, "Tracking")) {
                if ("creativeView".equals(tracking.getAttribute("event"))) {
                    views.add(text(tracking));
                }
            }
            companions.add(new VASTCompanionAd(size(companion, "width"),
                    size(companion, "height"), text(first(companion, "HTMLResource")),
                    text(first(companion, "IFrameResource")),
                    text(first(companion, "StaticResource")), new VASTClicks(
                    text(first(companion, "CompanionClickThrough")),
                    texts(companion, "CompanionClickTracking"), views)));
        }
        VASTCreative creative = new VASTCreative(skipoffset(linear), trackings,
                new VASTClicks(text(first(linear, "ClickThrough")), clickTracking, null),
                icons.isEmpty() ? null : icons, companions);
        ad = new VASTModel(impressions, errors, creative, text(media), size(media, "width"),
                size(media, "height"));
        return 0;
    }

    /** The skipoffset in seconds, given as HH:MM:SS(.mmm) or as a percentage of Duration; -1 if none. */
    private static int skipoffset(Element linear) {
        String offset = linear.getAttribute("skipoffset").trim();
        if (offset.isEmpty()) {
            return -1;
        }
        if (offset.endsWith("%")) {
            return Integer.parseInt(offset.substring(0, offset.length() - 1))
                    * seconds(text(first(linear, "Duration"))) / 100;
        }
        return seconds(offset);
    }

    private static int seconds(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                + (int) Double.parseDouble(parts[2]);
    }

    private static int size(Element element, String attribute) {
        String value = element.getAttribute(attribute);
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    private static List<Element> all(Element parent, String tag) {
        List<Element> elements = new ArrayList<>();
        if (parent != null) {
            NodeList nodes = parent.getElementsByTagName(tag);
            for (int i = 0; i < nodes.getLength(); i++) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }

    private static Element first(Element parent, String tag) {
        List<Element> elements = all(parent, tag);
        return elements.isEmpty() ? null : elements.get(0);
    }

    private static ArrayList<String> texts(Element parent, String tag) {
        ArrayList<String> texts = new ArrayList<>();
        for (Element element : all(parent, tag)) {
            texts.add(text(element));
        }
        return texts;
    }

    /** The trimmed text of element (CDATA included), or null for no element. */
    private static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }
}
