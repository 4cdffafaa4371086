/*
 * Carries one boolean, fixed at construction and false by default, that switches the inline IV
 * option for engines initialised with this AlgorithmParameterSpec.
 */
package com.zalrelix.crypto2;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameter spec for the inline IV option.
 */
public class InlineIvParameterSpec implements AlgorithmParameterSpec {
    public static final String rcsId = "$Id: InlineIvParameterSpec.java,v 1.1.1.1 2004/03/26 09:10:39 jdoe Exp $";

    private boolean inline;

    public InlineIvParameterSpec() {
        inline = false;
    }
    
    public InlineIvParameterSpec(boolean inline) {
        this.inline = inline;
    }

    public boolean getInline() {
        return inline;
    }
    
}
