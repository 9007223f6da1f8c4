package org.obleria.pkicard;

/**
 * When the action relies on a token, this will provide the card
 * action to do the authentication on the token.
 */
public interface TokenActionSupport {
    
    /**
     * Return the card action which can be used to authenticate the user.
     * <p>
     * It is the responsibility of the implementing class to cache this
     * value if needed.
     * 
     * @return Card action if the action needs the token to be authenticated or null
     */
    public ServiceRequestCardAction getCardAction();
}
