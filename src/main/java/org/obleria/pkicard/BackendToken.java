package org.obleria.pkicard;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;

/**
 * Interface for service requests that have a token which is attached to different
 * server instances. For those it allows to determine where the token was last seen.
 */
public interface BackendToken 
{
    /**
     * Return the token path of the attached token or <code>null</code> if
     * no token is attached.
     * 
     * @return Name of token or <code>null</code>
     */
    public String getTokenPath();

    /**
     * For service requests that will execute on a token
     * of which the identifier is stored in a property
     * of the service request, this method will return
     * where the token was last seen.
     * <p>
     * It will return <code>null</code> if there is no token path
     * or the token is not online.
     * 
     * @return Last seen location or <code>null</code>
     */
    default public String getBackendConnectedTo()
    {
        String tokenPath = getTokenPath();
        // With no path, the call returns before any database access.
        if (tokenPath == null)
        {
            return null;
        }
        return getBackendConnectedTo(tokenPath);
    }


    /**
     * For service requests that will execute on a given token,
     * this method will return where the token was last seen.
     * <p>
     * It will return <code>null</code> if the token is not online.
     * 
     * @param tokenPath
     * @return Last seen location or <code>null</code>
     */
    default public String getBackendConnectedTo(String tokenPath)
    {
        Jdbi jdbi = PKIDMContext.getJDBI();
        // The handle is closed when the block ends, including on the early return for an offline
        // token.
        try (Handle h = jdbi.open()) {
            TokenDAO tdao = h.attach(TokenDAO.class);
            TokenDTO token = tdao.getToken(tokenPath);
            // Any nonzero online value counts as online; a zero hides the last-seen location, so
            // the caller treats the token as offline.
            if (token.getOnline() == 0)
            {
                return null;
            }
            return token.getLastSeenAt();
        }
    }
}
