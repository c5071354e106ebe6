// Stand-in for the kernel host's rewrite rule: a whole-name regex and its $1-style rewrite.
package org.dorvitor.layer0.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexRewriterRule {
    private Pattern mPattern;
    private String mRewrite;

    public RegexRewriterRule(String aRegex, String aRewrite) {
        mPattern = Pattern.compile(aRegex);
        mRewrite = aRewrite;
    }

    public boolean matches(String aName) {
        return mPattern.matcher(aName).matches();
    }

    public String map(String aName) {
        Matcher m = mPattern.matcher(aName);
        if (!m.matches()) {
            return aName;
        }
        StringBuilder mapped = new StringBuilder();
        m.appendReplacement(mapped, mRewrite);
        return mapped.toString();
    }
}
