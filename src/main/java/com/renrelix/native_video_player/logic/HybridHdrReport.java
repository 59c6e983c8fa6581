/*
 * Turns a HybridHdrFilter's flags and removal counters into French sentences for the viewer. It
 * gives the stream's HDR layers with decoder and device, any layer removal with its trigger and
 * path, and what the first picture after a seek means for the image. A null result means no
 * sentence applies.
 */
package com.renrelix.native_video_player.logic;

/** Plain-sentence diagnostics for the HDR repair, written for the person watching. */
public final class HybridHdrReport {

    public static final HybridHdrReport INSTANCE = new HybridHdrReport();

    public static final String FRESH_DECODER = "Après un saut : décodeur recréé au lieu d'être vidé, la lecture repart comme au démarrage.";

    private HybridHdrReport() {
    }

    public final String content(HybridHdrFilter filter, String decoderName, String deviceLine) {
        filter.getClass();
        decoderName.getClass();
        deviceLine.getClass();
        String layers;
        // Hybrid is tested first, so a hybrid stream never gets a single-layer sentence even if
        // both single flags are set.
        if (filter.getHybrid()) {
            layers = "Dolby Vision oui, HDR10+ oui (film hybride)";
        } else if (filter.getSawDolbyVision()) {
            layers = "Dolby Vision oui, HDR10+ non";
        } else if (filter.getSawHdr10Plus()) {
            layers = "Dolby Vision non, HDR10+ oui";
        } else {
            layers = "ni Dolby Vision ni HDR10+";
        }
        String sentence = "HDR du flux : " + layers + ". Décodeur " + decoderName + ". Appareil " + deviceLine + ".";
        // The hint about the compatibility setting is added only for a hybrid stream in WATCH
        // mode.
        if (filter.getMode() == HybridHdrMode.WATCH && filter.getHybrid()) {
            sentence = sentence + " Rien n'est retiré sur cet appareil ; si l'image disparaît, allumer « Compatibilité HDR » (Réglages → En plus).";
        }
        return sentence;
    }

    public final String action(HybridHdrFilter filter) {
        filter.getClass();
        boolean dolbyVision = filter.getRemovedDolbyVision() > 0;
        boolean hdr10Plus = filter.getRemovedHdr10Plus() > 0;
        // Null when both removal counters are zero or less, so nothing is reported.
        if (!dolbyVision && !hdr10Plus) {
            return null;
        }
        String trigger = filter.getMode() == HybridHdrMode.STRICT ? "réglage" : "automatique";
        String what;
        // With both counts positive, one combined phrase is used. Otherwise the single removed
        // layer is named.
        if (dolbyVision && hdr10Plus) {
            what = "Dolby Vision et HDR10+ retirés";
        } else if (hdr10Plus) {
            what = "HDR10+ retiré";
        } else {
            what = "Dolby Vision retiré";
        }
        String path = filter.getPath() == HybridHdrPath.DOLBY_DECODER ? "avant le décodeur Dolby Vision, Dolby Vision gardé" : "avant le décodeur HEVC, le film passe en HDR10";
        return "Correctif HDR (" + trigger + ") : " + what + " " + path + ".";
    }

    public final String afterSeek(int nalTypeAfterJump) {
        int n = nalTypeAfterJump;
        // Types 19 and 20 give null. Types 16 to 18 and 21 give the open key frame sentence, and 0
        // to 15 give the warning that the picture may stay damaged. Negatives and 22 or above also
        // give null. For example, 21 yields "... (type 21)." In HEVC numbering, 19 and 20 are IDR
        // pictures.
        switch (n) {
            case 19:
            case 20:
                return null;
            default:
                if (16 <= n && n < 19) return "Après un saut : reprise sur une image clé ouverte (type " + n + ").";
                if (21 == n) return "Après un saut : reprise sur une image clé ouverte (type " + n + ").";
                if (0 <= n && n < 16) return "Après un saut : la première image donnée au décodeur n'est pas une image clé (type " + n + "). L'image peut rester abîmée jusqu'à la prochaine image clé.";
        }
        return null;
    }
}
