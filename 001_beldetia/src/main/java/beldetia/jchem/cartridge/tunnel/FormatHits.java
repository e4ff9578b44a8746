/*
 * Mutable holder of hit-formatting settings: a target and a query string, hit coloring and hit
 * alignment flags, a standardizer configuration and the hitRgb and nonHitRgb strings. It is
 * Serializable so ObjectOutputStream, as used by Tunnel.sendMessage, can write it.
 */
package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * There is only the default constructor, so every string starts null and both flags false until a
 * setter runs; any field added here must itself be Serializable or writing the object fails.
 */
public class FormatHits implements Serializable {
    private String target;
    private String query;
    private boolean hitColoring;
    private boolean hitAlignment;
    private String standardizerConfig;
    private String nonHitRgb;
    private String hitRgb;

    public String getHitRgb() {
        return hitRgb;
    }

    public void setHitRgb(String hitRgb) {
        this.hitRgb = hitRgb;
    }

    public String getNonHitRgb() {
        return nonHitRgb;
    }

    public void setNonHitRgb(String nonHitRgb) {
        this.nonHitRgb = nonHitRgb;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getStandardizerConfig() {
        return standardizerConfig;
    }

    public void setStandardizerConfig(String standardizerConfig) {
        this.standardizerConfig = standardizerConfig;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public boolean isHitAlignment() {
        return hitAlignment;
    }

    public void setHitAlignment(boolean hitAlignment) {
        this.hitAlignment = hitAlignment;
    }

    public boolean isHitColoring() {
        return hitColoring;
    }

    public void setHitColoring(boolean hitColoring) {
        this.hitColoring = hitColoring;
    }

}
