/*
 * Marks search hits inside a paragraph node's text: hit positions outside the node's word range
 * are dropped, the rest are made relative to the paragraph and passed with span tags to the native
 * highlighter.
 */
package garant.ru.utils;

import garant.ru.NativeLib;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextHighLighter {
    private long[] positions;
    private long firstPosition;
    public TextHighLighter(long[] position, long firstPosition){
        this.positions = position;
        this.firstPosition = firstPosition;
    }

    /**
     * Keeps positions in the half-open range (startWord, endWord]; a null array gives an empty
     * list.
     */
    private List<Long> checkForFindedPos(Long startWord, Long endWord){

        List<Long> positionsInPara = new ArrayList<Long>();
        if(positions != null)
            for(int i = 0; i < positions.length; i++){
                long pos = positions[i];
                if(pos > startWord && pos <= endWord)
                    positionsInPara.add(pos);
            }
        return positionsInPara;
    }

    public String highLightTextPara(Map<Object,Object> node){
        String textToAppend = null;
        if(node.containsKey("Text")) {
            textToAppend = (String) node.get("Text");

            Long startWord = (Long) node.get("startword");
            Long endWord = (Long) node.get("endword");

            List<Long> positionsInPara = checkForFindedPos(startWord, endWord);
            if (positionsInPara.size() > 0) {
                long[] posList = new long[positionsInPara.size()];
                for (int index = 0; index < positionsInPara.size(); index++) {
                    // Converts to paragraph offsets: with startword 10, hit 11 becomes 0 and hit
                    // 12 becomes 1.
                    posList[index] = positionsInPara.get(index) - startWord - 1;
                }

                // Converted the same way but not range-checked, so it can fall outside the
                // paragraph.
                long maxRelevancyPos = firstPosition - startWord - 1;

                textToAppend = NativeLib.highlightPositions(textToAppend, "<span class=\"HL\">", "</span>", "<span class=\"HLFirst\">", "</span>", posList, maxRelevancyPos);
            }

        }
        return  textToAppend;
    }


}
