package com.vallato.xxrwb;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DuomiMarkup {

    /**
     * Puts the nonce-tagged script right after a leading doctype, so the doctype stays first and
     * the page keeps its rendering mode, or else at the very start. The nonce must be 64 lowercase
     * hex characters.
     */
    static String inject(String document, String script, String nonce) {
        if (!nonce.matches("[a-f0-9]{64}") || document.length() > 2_097_152) {
            throw new IllegalArgumentException("Invalid document");
        }
        // Escaping "</" stops the script text from closing the script element early.
        String code = "<script nonce=\"" + nonce + "\">" + script.replace("</", "<\\/") + "</script>";
        Matcher doctype = Pattern.compile("(?is)^\\s*\\uFEFF?\\s*<!doctype[^>]*>").matcher(document);
        int insertAt = doctype.find() ? doctype.end() : 0;
        return document.substring(0, insertAt) + code + document.substring(insertAt);
    }

    /**
     * Adds the nonce to script-src and script-src-elem in each comma-separated policy. A policy
     * with only default-src gains a script-src copied from it plus the nonce. A source list that
     * already allows all inline scripts gets no nonce, since browsers would then ignore its
     * 'unsafe-inline' and block the page's own inline scripts. Empty input yields just the
     * restricting tail.
     */
    static String csp(String value, String nonce) {
        if (value == null || value.trim().isEmpty()) {
            return "frame-src 'none'; object-src 'none'; worker-src 'none'";
        }
        StringBuilder output = new StringBuilder();
        for (String policy : value.split(",")) {
            if (output.length() > 0) {
                output.append(", ");
            }
            StringBuilder rewritten = new StringBuilder();
            String defaultSource = null;
            boolean scriptInjected = false;
            for (String source : policy.split(";")) {
                String directive = source.trim();
                if (directive.isEmpty()) {
                    continue;
                }
                if (directive.matches("(?is)default-src(?:\\s.*)?")) {
                    defaultSource = directive.substring("default-src".length());
                }
                if (directive.matches("(?is)script-src(?:-elem)?(?:\\s.*)?")) {
                    directive += allowsAllInline(directive) ? "" : " 'nonce-" + nonce + "'";
                    scriptInjected |= directive.startsWith("script-src ");
                }
                rewritten.append(directive).append("; ");
            }
            if (!scriptInjected && defaultSource != null) {
                rewritten.append("script-src").append(defaultSource)
                    .append(allowsAllInline(defaultSource) ? "" : " 'nonce-" + nonce + "'").append("; ");
            }
            output.append(rewritten);
        }
        // This is appended as its own policy because browsers enforce every policy in the list, so
        // these limits hold whatever upstream allowed.
        return output + ", frame-src 'none'; object-src 'none'; worker-src 'none'";
    }

    /** 'unsafe-inline' holds only while the list has no nonce, hash or 'strict-dynamic'. */
    private static boolean allowsAllInline(String sources) {
        return sources.matches("(?is).*'unsafe-inline'.*")
            && !sources.matches("(?is).*'(?:nonce-|sha256-|sha384-|sha512-|strict-dynamic').*");
    }

    private DuomiMarkup() {}
}
