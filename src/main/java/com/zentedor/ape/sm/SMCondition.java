/*
 * Evaluates a condition string against an object's fields. eval lexes the string into tokens by
 * trying each pattern in token-type order, then a recursive-descent parser builds an expression
 * tree and evaluates it. OR binds loosest and AND binds tighter; each leaf is a comparison or an
 * IN test, and every operand becomes a Double. The token list, the current token and the target
 * are instance state reset by each eval call.
 */
package com.zentedor.ape.sm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @brief Parses and evaluates boolean expressions expressed in strings.
 */
public class SMCondition 
{
	// TOKEN PATTERNS -----------------
	
	private static Pattern TOKEN_PATTERNS[] = null;

	// CLASSES --------------------------
    
	class Token
    {
        /**
         * @brief The type of this token.
         */
        public final int type;
        
        /**
         * @brief String value
         */
        public final String value;

        /**
         * @brief -1
         */
        public static final int EPSILON = -1;
        
        /**
         * @brief ||
         */
        public static final int OR = 0;
        
        /**
         * @brief OR
         */
        public static final int LitOR = 1;
        
        /**
         * @brief &&
         */
        public static final int AND = 2;
        
        /**
         * @brief AND
         */
        public static final int LitAND = 3;
        
        /**
         * @brief ==
         */
        public static final int EQUAL = 4;
        
        /**
         * @brief !=
         */
        public static final int NOT_EQUAL = 5;
        
        /**
         * @brief >=
         */
        public static final int GREATER_EQUAL = 6;
        
        /**
         * @brief >
         */
        public static final int GREATER = 7;
        
        /**
         * @brief <=
         */
        public static final int LESS_EQUAL = 8;
        
        /**
         * @brief <
         */
        public static final int LESS = 9;
        
        /**
         * @brief IN
         */
        public static final int IN = 10;
        
        /**
         * @brief (
         */
        public static final int OPEN_BRACKET = 11;
        
        /**
         * @brief )
         */
        public static final int CLOSE_BRACKET = 12;
        
        /**
         * @brief boolean constant
         */
        public static final int BOOLEAN = 13;
        
        /**
         * @brief float constant
         */
        public static final int REAL = 14;
        
        /**
         * @brief integer constant
         */
        public static final int INTEGER = 15;
        
        /**
         * @brief variable name
         */
        public static final int VARIABLE = 16;
        
        /**
         * @brief Counter of token types, do not use.
         */
        static final int TYPE_COUNT = 17;
        
        /**
         * The type is one of the constants above, which double as indexes into TOKEN_PATTERNS, so
         * a lower value is tried first when lexing.
         */
        public Token(int type, String value) {
            this.type = type;
            this.value = value;
        }
    }

	interface Expression
	{
		/**
		 * @brief Returns the expression value.
		 */
		public boolean getValue();
	}
    
    /**
     * Both operators short-circuit: in a OR b, b is not evaluated when a is true. The parser
     * stores both spellings as the Lit form.
     */
    class BooleanExpression implements Expression
    {
        int operator;
        Expression left;
        Expression right;

        public BooleanExpression(int operator, Expression left, Expression right)
        {
            this.operator = operator;
            this.left = left;
            this.right = right;
        }

        @Override
        public boolean getValue()
        {
            switch (operator)
            {
                case Token.OR:
                case Token.LitOR:
                    return left.getValue() || right.getValue();
                    
                case Token.AND:
                case Token.LitAND:
                    return left.getValue() && right.getValue();
            }
            return false;
        }
    }

	/**
	 * contains relies on equals, so both the value and the elements must be Double to match;
	 * parseCollection converts the elements, so 2 matches an Integer 2 held in the field.
	 */
	class ContainsExpression implements Expression
	{
		Comparable value;
		Collection collection;
		
		public ContainsExpression(Comparable value, Collection coll)
		{
			this.value = value;
			this.collection = coll;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public boolean getValue()
		{
			return collection.contains(value);
		}
	}
    
    /**
     * Both operands come from parseValue as Double, so compareTo orders them numerically; for
     * example, 2.0 >= 2.0 gives compareTo 0 and so true.
     */
    class CompareExpression implements Expression
    {
        int operator;
        Comparable left;
        Comparable right;

        public CompareExpression(int operator, Comparable left, final Comparable right)
        {
            this.operator = operator;
            this.left = left;
            this.right = right;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean getValue()
        {
            switch (operator)
            {
                case Token.EQUAL:
                    return left.compareTo(right) == 0;
                case Token.NOT_EQUAL:
                    return left.compareTo(right) != 0;

                case Token.GREATER_EQUAL:
                    return left.compareTo(right) >= 0;
                case Token.GREATER:
                    return left.compareTo(right) > 0;

                case Token.LESS_EQUAL:
                    return left.compareTo(right) <= 0;
                case Token.LESS:
                    return left.compareTo(right) < 0;
            }

            return false;
        }
    }

	
	
	// ----------------------------------

    private String condition;
    /**
     * Tokens still to consume; advance pops the head, so currentToken is the head or the EPSILON
     * marker once the list is empty.
     */
    private LinkedList<Token> tokens;
    private Token currentToken;
    private Object target;

	
	public SMCondition(String condition)
	{
		if( TOKEN_PATTERNS == null )
		{
			TOKEN_PATTERNS = new Pattern[Token.TYPE_COUNT];
			
            TOKEN_PATTERNS[Token.OR] = Pattern.compile("^(\\|\\|)");
            // Keyword patterns end at a word boundary, so a name starting with OR, AND, IN, true
            // or false, such as ORDER, lexes as one VARIABLE.
            TOKEN_PATTERNS[Token.LitOR] = Pattern.compile("^(OR)\\b" );
            
            TOKEN_PATTERNS[Token.AND] = Pattern.compile("^(&&)");
            TOKEN_PATTERNS[Token.LitAND] = Pattern.compile("^(AND)\\b");
            
            TOKEN_PATTERNS[Token.EQUAL] = Pattern.compile("^(==)");
            TOKEN_PATTERNS[Token.NOT_EQUAL] = Pattern.compile("^(!=)");
            
            // Two-character operators have lower indexes than their one-character prefixes, so >=
            // is matched whole rather than as > followed by an unlexable =.
            TOKEN_PATTERNS[Token.GREATER_EQUAL] = Pattern.compile("^(>=)");
            TOKEN_PATTERNS[Token.GREATER] = Pattern.compile("^(>)");
            
            TOKEN_PATTERNS[Token.LESS_EQUAL] = Pattern.compile("^(<=)");
            TOKEN_PATTERNS[Token.LESS] = Pattern.compile("^(<)");
            
            TOKEN_PATTERNS[Token.IN] = Pattern.compile("^(IN)\\b");
            
            TOKEN_PATTERNS[Token.OPEN_BRACKET] = Pattern.compile("^(\\()");
            TOKEN_PATTERNS[Token.CLOSE_BRACKET] = Pattern.compile("^(\\))");

            // Booleans are matched ignoring case, so TRUE and False work, while the OR, AND and IN
            // keywords must be upper case; a lower-case or lexes as a VARIABLE.
            TOKEN_PATTERNS[Token.BOOLEAN] = Pattern.compile("^(true|false)\\b", Pattern.CASE_INSENSITIVE);
            // An optional leading minus belongs to the number, so x>-1 lexes as x, >, -1.
            TOKEN_PATTERNS[Token.REAL] = Pattern.compile("^(-?[0-9]*\\.?[0-9]+)");
            TOKEN_PATTERNS[Token.INTEGER] = Pattern.compile("^(-?[0-9]+)");
            
            TOKEN_PATTERNS[Token.VARIABLE] = Pattern.compile("^([a-zA-Z][a-zA-Z0-9_]*)");
		}
        
        this.condition = condition;
        this.tokens = new LinkedList<Token>();
    }
    
    @Override
    public String toString()
    {
        return condition;
    }
	
	/**
	 * Any lexing, parsing or field-access failure yields false, so a malformed condition never
	 * holds.
	 */
	public boolean tryEval(Object target) {
		try {
            return eval(target);
		} catch (Exception e) {
			return false;
		}
	}

	public boolean eval(Object target) throws Exception {
    	//Lex
        String exp = condition.trim();
        // A blank or whitespace-only condition holds for any target without reading it.
        if(exp.isEmpty())
            return true;

        this.target = target;
        
        // Clears tokens left from an earlier call, which can remain when that call failed partway.
        tokens.clear();

        // Each pass removes one token from the front and trims whitespace; for example, "a >= 2"
        // gives VARIABLE a, then GREATER_EQUAL, then a numeric token 2.
        while (!exp.equals(""))
        {
            boolean found = false;
            for (int i = 0; i < Token.TYPE_COUNT; i++)
            {
                Pattern p = TOKEN_PATTERNS[i];

                Matcher m = p.matcher(exp);

                if (m.find())
                {
                    found = true;
                    String value = m.group().trim();
                    tokens.add(new Token(i, value));
                    exp = m.replaceFirst("").trim();
                    break;
                }
            }

            if (!found)
            {
                // Text that no pattern matches, such as a lone = or !, aborts the whole
                // evaluation.
                throw new Exception("Unexpected character in input: " + exp);
            }
        }

        // parse seq
        currentToken = tokens.getFirst();
        Expression result = parseExpression();

        // The whole token list must form one expression; a leftover such as a stray ) leaves
        // currentToken at something other than EPSILON.
        if (currentToken.type != Token.EPSILON)
        {
            throw new Exception("Unexpected symbol " + currentToken.type + " found");
        }

        return result.getValue();
    }
	
    /**
     * Grammar: expression is term (OR term)*, term is factor (AND factor)*, and factor is a
     * bracketed expression or a comparison, so a==1 OR b==1 AND c==1 groups as a==1 OR (b==1 AND
     * c==1).
     */
    private Expression parseExpression() throws Exception
    {
        return parseOrTail(parseTerm());
    }

    private Expression parseTerm() throws Exception
    {
        return parseAndTail(parseFactor());
    }

    /**
     * Folds to the left, so a OR b OR c becomes ((a OR b) OR c).
     */
    private Expression parseOrTail(final Expression left) throws Exception
    {
        if (currentToken.type == Token.OR || currentToken.type == Token.LitOR)
        {
            advance();
            Expression newLeft = parseTerm();
            return parseOrTail(new BooleanExpression(Token.LitOR, left, newLeft));
        }

        return left;
    }

    /**
     * Same left fold for AND; it parses factors, so an OR cannot appear inside it without
     * brackets.
     */
    private Expression parseAndTail(final Expression left) throws Exception
    {
        if (currentToken.type == Token.AND || currentToken.type == Token.LitAND)
        {
            advance();
            Expression newLeft = parseFactor();
            return parseAndTail(new BooleanExpression(Token.LitAND, left, newLeft));
        }

        return left;
    }

    /**
     * A bracket restarts parsing at the lowest precedence, and the matching ) must follow or
     * parsing fails.
     */
    private Expression parseFactor() throws Exception
    {
        if (currentToken.type == Token.OPEN_BRACKET)
        {
            advance();
            Expression result = parseExpression();
            if (currentToken.type != Token.CLOSE_BRACKET)
                throw new Exception("Closing brackets expected and " + currentToken.value + " found instead");
            advance();
            return result;
        }
        else
        {
            return parseComparison();
        }
    }

    /**
     * Reads exactly three tokens: a value, a comparison operator and a value, or a value, IN and a
     * variable. The left token is consumed before the operator is checked.
     */
    private Expression parseComparison() throws Exception
    {
        int valueType = currentToken.type;
        String value = currentToken.value;

        advance();

        switch (currentToken.type)
        {
            case Token.EQUAL:
            case Token.NOT_EQUAL:

            case Token.GREATER_EQUAL:
            case Token.GREATER:

            case Token.LESS_EQUAL:
            case Token.LESS:
            {
				Comparable left = parseValue(valueType, value);
                int operator = currentToken.type;

                advance();
                Comparable right = parseValue(currentToken.type, currentToken.value);
                advance();

                return new CompareExpression(operator, left, right);
            }

            case Token.IN:
            {
				Comparable left = parseValue(valueType, value);

                advance();

                @SuppressWarnings("rawtypes")
				Collection collection = parseCollection(currentToken.type, currentToken.value);

                advance();

                return new ContainsExpression(left, collection);
            }

            default:
                // A lone value such as a bare variable is not a valid condition, because a test
                // operator must follow it.
                throw new Exception("Test expected and " + currentToken.value + " found instead");
        }
    }
	
	/**
	 * True and false become 1.0 and 0.0 and numerals are parsed. A variable names a declared field
	 * of the target's own class, whose inherited fields are not searched, and the field must be of
	 * type boolean, float, int, long or double.
	 */
	@SuppressWarnings("rawtypes")
	private Comparable parseValue(int type, String value) throws Exception
	{
		switch( type )
		{
			case Token.BOOLEAN:
				return Boolean.parseBoolean(value)?Double.valueOf(1.0): Double.valueOf(0.0);

			case Token.REAL:
                return Double.valueOf(value);

            case Token.INTEGER:
                return Double.valueOf(value);

			case Token.VARIABLE:
			{
				// getDeclaredField throws if the field is absent, and reading the field throws
				// unless it is accessible from this class.
				Field f = target.getClass().getDeclaredField(value);
				Class t = f.getType();
				
				// A float goes through its shortest decimal string, so 0.1f compares as 0.1 and
				// equals a literal 0.1; a field of any other type falls through to the error
				// below.
				if(t.equals(Boolean.TYPE))
					return f.getBoolean(target)?Double.valueOf(1): Double.valueOf(0);
				else if(t.equals(Float.TYPE))
					return Double.valueOf(Float.toString(f.getFloat(target)));
				else if(t.equals(Integer.TYPE))
					return (double)f.getInt(target);
				else if(t.equals(Long.TYPE))
					return (double)f.getLong(target);
				else if(t.equals(Double.TYPE))
					return f.getDouble(target);
			}
				
			default:
				throw new Exception("Parse Value Error");
		}
	}

	/**
	 * The IN operand must name a declared Collection field of the target; its elements are copied
	 * into a new list as Double, a Float through its decimal string and an Integer or Long by
	 * widening.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Collection parseCollection(int type, String value) throws Exception
	{	
		Collection coll = new ArrayList();
		
		switch( type )
		{
			case Token.VARIABLE:
			{
				Field f = target.getClass().getDeclaredField(value);
				Class t = f.getType();
				if(Collection.class.isAssignableFrom(t))
				{
					Collection fColl = (Collection) f.get(target); 
					
					for (Object obj : fColl) 
					{
						if( obj instanceof Float )
							coll.add(Double.valueOf(obj.toString()));
						else if( obj instanceof Integer )
							coll.add((double)(Integer)obj);
						else if( obj instanceof Long )
							coll.add((double)(Long)obj);
						else
							coll.add((Double)obj);
					}
		        	
					return coll;
				}
			}
			
			default:
				throw new Exception("Parse Value Error");
		}
	}
    
	/**
	 * After the last token is consumed, an EPSILON token with an empty value marks the end, so
	 * callers check its type without a null test.
	 */
	private void advance()
    {
        tokens.pop();

        if (tokens.isEmpty())
            currentToken = new Token(Token.EPSILON, "");
        else
            currentToken = tokens.getFirst();
    }
}
