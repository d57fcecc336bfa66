package seesaw.shadowpuppet.co.seesaw.utils;

import java.io.Serializable;

import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;

/**
 * What the parent sign-up and add-child screens hand on to each other (extra
 * "CreateParentAccountWrapperKey"): the scanned code, its class, the child picked, and whether a
 * signed-in parent (or one just logged in, with mAuthToken) is adding a child.
 */
public class CreateParentAccountWrapper implements Serializable {

    public boolean mIsInAddChildMode;
    public String mAuthToken;
    public String mQRCode;
    public MCClass mcClass;
    public Person mSelectedChild;
}
