/*
 * Builds read-only word tables once, at class load, for use by the editor. endTokens maps closing
 * words to the statement they close, and openTokens maps each opener to itself. statements and
 * keywords split the compiler's token descriptions by its statement flag, and guiwords holds the
 * compiler's GUI words. In the last three maps every value is an empty string, so only key
 * presence carries meaning. getLevelNumber separately recognises valid data level numbers.
 */
package com.obvivex.plugins.editor;

import com.iscobol.compiler.CobolToken;
import com.iscobol.compiler.GuiWords;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Tokens {
  public static final Map<String, String> endTokens;
  public static final Map<String, String> openTokens;
  public static final Map<String, String> statements;
  public static final Map<String, String> keywords;
  public static final Map<String, String> guiwords;

  static {
    // ELSE is listed alongside END-IF and also maps to IF.
    Map m = new HashMap();
    
    m.put("END-ACCEPT", "ACCEPT");
    m.put("END-ADD", "ADD");
    m.put("END-CALL", "CALL");
    m.put("END-CHAIN", "CHAIN");
    m.put("END-COMPUTE", "COMPUTE");
    m.put("END-DELETE", "DELETE");
    m.put("END-DISPLAY", "DISPLAY");
    m.put("END-DIVIDE", "DIVIDE");
    m.put("END-EVALUATE", "EVALUATE");
    m.put("END-EXEC", "EXEC");
    m.put("END-IF", "IF");
    m.put("ELSE", "IF");
    m.put("END-INVOKE", "INVOKE");
    m.put("END-MODIFY", "MODIFY");
    m.put("END-MOVE", "MOVE");
    m.put("END-MULTIPLY", "MULTIPLY");
    m.put("END-PERFORM", "PERFORM");
    m.put("END-READ", "READ");
    m.put("END-RECEIVE", "RECEIVE");
    m.put("END-RETURN", "RETURN");
    m.put("END-REWRITE", "REWRITE");
    m.put("END-SEARCH", "SEARCH");
    m.put("END-START", "START");
    m.put("END-STRING", "STRING");
    m.put("END-SUBTRACT", "SUBTRACT");
    m.put("END-SYNCHRONIZED", "SYNCHRONIZED");
    m.put("END-TRY", "TRY");
    m.put("END-UNSTRING", "UNSTRING");
    m.put("END-WAIT", "WAIT");
    m.put("END-WRITE", "WRITE");
    m.put("END-XML", "XML");
    
    endTokens = Collections.unmodifiableMap(m);
    
    // These keys are exactly the distinct values of endTokens.
    m = new HashMap<String, String>();
    
    m.put("ACCEPT", "ACCEPT");
    m.put("ADD", "ADD");
    m.put("CALL", "CALL");
    m.put("CHAIN", "CHAIN");
    m.put("COMPUTE", "COMPUTE");
    m.put("DELETE", "DELETE");
    m.put("DISPLAY", "DISPLAY");
    m.put("DIVIDE", "DIVIDE");
    m.put("EVALUATE", "EVALUATE");
    m.put("EXEC", "EXEC");
    m.put("IF", "IF");
    m.put("INVOKE", "INVOKE");
    m.put("MODIFY", "MODIFY");
    m.put("MOVE", "MOVE");
    m.put("MULTIPLY", "MULTIPLY");
    m.put("PERFORM", "PERFORM");
    m.put("READ", "READ");
    m.put("RECEIVE", "RECEIVE");
    m.put("RETURN", "RETURN");
    m.put("REWRITE", "REWRITE");
    m.put("SEARCH", "SEARCH");
    m.put("START", "START");
    m.put("STRING", "STRING");
    m.put("SUBTRACT", "SUBTRACT");
    m.put("SYNCHRONIZED", "SYNCHRONIZED");
    m.put("TRY", "TRY");
    m.put("UNSTRING", "UNSTRING");
    m.put("WAIT", "WAIT");
    m.put("WRITE", "WRITE");
    m.put("XML", "XML");
    
    openTokens = Collections.unmodifiableMap(m);
    
    Map st = new HashMap();
    
    Map kw = new HashMap();
    
    Map gw = new HashMap();
    // tokDesc and isStat are read as parallel arrays indexed together; repeated descriptions
    // collapse into a single key.
    for (int i = 0; i < CobolToken.tokDesc.length; i++) {
      if ( CobolToken.isStat[i] ) {
        st.put(CobolToken.tokDesc[i], "");
      } else {
        kw.put(CobolToken.tokDesc[i], "");
      }
    }
    // Two symbol tokens are added as statements on top of the compiler's table.
    st.put("::", "");
    st.put(":>", "");
    
    for (int i = 0; i < GuiWords.guiWords.length; i++) {
      gw.put(GuiWords.guiWords[i], "");
    }

    // The raw maps are not kept anywhere else, so the published contents stay fixed.
    statements = Collections.unmodifiableMap(st);
    keywords = Collections.unmodifiableMap(kw);
    guiwords = Collections.unmodifiableMap(gw);
  }

  /**
   * Returns the parsed value when it is 1 to 49, 66, 77, 78 or 88, and 0 otherwise. For example,
   * "05" gives 5, "50" gives 0, and "FD" or null give 0 through the NumberFormatException.
   */
  public static int getLevelNumber(String word) {
    int num = 0;
    try {
      num = Integer.parseInt(word);
      if (num < 1 || num > 49) {
        if (num != 66 && num != 77 && num != 78 && num != 88) {
          num = 0;
        }
      }
    } catch (NumberFormatException e) {
      num = 0;
    }

    return num;
  }
}
