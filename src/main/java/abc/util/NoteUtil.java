package abc.util;

public class NoteUtil {
    /**
     * to variant notation :
     *  = 1                -> ""
     *  = integer          -> "${integer}"
     *  < 1, numerator = 1 -> "/${denominator}"
     *  otherwise          -> "${numerator}/${denominator}"
     * @param length : the length
     * @return the notation
     */
    public static String getSimpleLength(Fraction length){
    	// isOne is checked first, so a length of 1 yields "" rather than "1".
    	if(length.isOne()){
    		
    		return "";
    		
    	}else if(length.isInt()){
    		
    		return ""+length.getNumerator();
    		
    	}else if(length.getNumerator() == 1){
    		
    		return "/"+length.getDenominator();
    		
    	}
    	
    	// Whole numbers and unit fractions are handled above, so only forms such as 3/8 reach
    	// here.
    	return length.toString();
    	
    }
}
