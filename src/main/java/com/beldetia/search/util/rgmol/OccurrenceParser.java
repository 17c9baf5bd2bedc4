package com.beldetia.search.util.rgmol;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Parses an R-group occurrence specifier and tests whether a given occurrence count matches it.
 */
public class OccurrenceParser {

	private String occurrenceText = null;
	private ArrayList<String> tokens = new ArrayList<>();

	/**
	 * Only the empty string is rejected here; the tokens are parsed when test is called, so a
	 * malformed bound throws NumberFormatException from test.
	 */
	public OccurrenceParser(String occurrence) throws IllegalArgumentException {
		if (occurrence.length() == 0) {
			throw new IllegalArgumentException("Empty occurrence string.");
		}
		occurrenceText = occurrence;
		
		// Commas separate alternatives and blanks around them are trimmed, e.g. "1-3, >5" gives
		// the tokens "1-3" and ">5".
		StringTokenizer st = new StringTokenizer(occurrenceText, ",");
		while(st.hasMoreTokens())
			tokens.add(st.nextToken().trim());
	}
	
	/**
	 * Returns true if the given occurrence count matches the parsed specifier
	 * @param count number of occurrences of a given R-group
	 * @return true if count matches occurrence specifier
	 */
	public boolean test(int count) {
		// Tokens are alternatives: the count is accepted as soon as any one of them matches.
		for (int i = 0; i < tokens.size(); i++) {
			if (matchesToken(tokens.get(i), count))
				return true;
		}
		return false;
	}
	
	private boolean matchesToken(String token, int count) throws IllegalArgumentException, NumberFormatException{
		// rgroup occurrences can have different forms as follows:
		// 4 quadruple occurance
		// 1-4 one to four occurance
		// <4 or >4 less or more than four occurance
		int idx;
		// Ranges include both ends: "1-4" accepts 1, 2, 3 and 4.
		if ((idx = token.indexOf('-')) != -1) {
			if (idx == token.length() - 1) {
				throw new IllegalArgumentException("Upper bound not specified.");
			}
			String lower = token.substring(0,idx);
			String upper = token.substring(idx + 1);			
			int lowerInt = Integer.parseInt(lower);
			int upperInt = Integer.parseInt(upper);
			return lowerInt <= count && count <= upperInt;			
		} else {
			char first = token.charAt(0);
			// These bounds are strict: "<4" accepts 0 to 3 and ">4" accepts 5 and above.
			if (first == '<' || first == '>') {
				if (token.length() == 1) {
					throw new IllegalArgumentException("Bound not specified.");
				}
				int number = Integer.parseInt(token.substring(1));
				return (first == '<' && count < number) || 
						(first == '>' && count > number);
			} else {
				int numOccurr = Integer.parseInt(token);
				return (count == numOccurr);
			}
		}
	}
	
}
