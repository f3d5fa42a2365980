/*
 * Builds and fills an AWT form for adding or updating one administered object whose kind is an
 * integer type: a user (2) with password, full name, description, account flags and an IPv4 or
 * IPv6 address, a role (8), an application (9), a file type (11), type 3, or any other type loaded
 * as a group with a name and description. The constructor creates the widgets and then calls
 * setUser. setUser loads the object through the session's factories, sets mode from whether a name
 * was given, and ends in initLayout, which rebuilds the grid for the current type and mode. The
 * isIpv6 flag is read by the row switching, the per-field length check, validate_user_info and
 * getIPaddress, so all of them act on the same active address row. The getters return the entered
 * values, trimmed except for the two passwords.
 */
package selrivik.SpaceSqlAdmin;

import com.shafir.jct.JctButton;
import com.shafir.jct.JctGroupBox;

import selrivik.AppletUtil.APUTResourceBundle;
import selrivik.CommonUtil.Utility;
import selrivik.Widgets.WGGridBagLayout;
import selrivik.Widgets.WGPanel;
import selrivik.service.config.ConfAccessorFactory;
import selrivik.service.config.ConfAccessorInt;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Date;
import java.util.Properties;

import pv.awt.PVEdit;

import jalvofen.api.ApplicationFactory;
import jalvofen.api.ApplicationIfc;
import jalvofen.api.FileTypeFactory;
import jalvofen.api.FileTypeIfc;
import jalvofen.api.GroupFactory;
import jalvofen.api.GroupIfc;
import jalvofen.api.RoleFactory;
import jalvofen.api.RoleIfc;
import jalvofen.api.User;
import jalvofen.api.UserFactory;
import jalvofen.api.UserIfc;
import jalvofen.api.Util;
import jalvofen.authentication.ClntAuthenticator;
import jalvofen.authentication.ClntAuthenticatorFactory;

public class SMUIPanelUserInfo  extends WGPanel {

/**
 * setUser overwrites this from whether its name argument is null, so a value passed to the
 * constructor or to setMode lasts only until the next setUser call.
 */
int mode;				// 0 = add, 1 = update
/**
 * setUser handles 2, 8, 9 and 11 explicitly and loads any other value through the group factory;
 * initLayout also has a branch for 3.
 */
int type;				// type of iws object, user, group,
/**
 * Text of whichever address field last gained focus; one value shared by all twelve address
 * fields, put back when an entry exceeds the length limit.
 */
String strvalue;
TextField tfUsername, tfPassword, tfFullname, tfDescription, tfConfirmPassword;
/**
 * The eight IPv6 group editors, shown with colon separator labels; the four IPv4 octet editors are
 * tfipadd11 to tfipadd44.
 */
PVEdit tfipadd1,tfipadd2,tfipadd3,tfipadd4,tfipadd5,tfipadd6,tfipadd7,tfipadd8;
Label lbdot1,lbdot2,lbdot3,lbdot4,lbdot5,lbdot6,lbdot7,lbdot8,lbipadd;
CheckboxGroup ipv4_ipv6;
Checkbox ipv4Checkbox,ipv6Checkbox;
Label lbdot11,lbdot22,lbdot33,lbdot44;
PVEdit tfipadd11,tfipadd22,tfipadd33,tfipadd44;
/**
 * True when the AUTHENTICATION parameter's policy element equals IP_POLICY_NONE. It is set only
 * for type 2 in setUser, and it keeps both address rows read-only and makes the radio focus
 * handlers return at once.
 */
boolean IS_IP_POLICY_NONE;
TextField tfFiletypename,tfMimetypename,tfPortlet,tfJavaclass;
Label lbUsername, title_label, lbFiletypename,lbMimetypename,lbPortlet,lbJavaclass;
WGPanel panel_acc,panel_usrinfo;
GridBagLayout gridbag;
JctGroupBox jctbox_acc,jctbox_user;
Checkbox cbox_acc_disable,cbox_change_password;
    private ConfAccessorInt confRw;
	/**
	 * Created and destroyed within a single call in the constructor and in validate_user_info, and
	 * set back to null afterwards.
	 */
	ClntAuthenticator auth = null;
    UserFactory  userFac; 
    RoleFactory roleFac;
    ApplicationFactory appFac;
    FileTypeFactory filetypeFac;
    GroupFactory grpFac;
	/**
	 * Selects the active address row: true means the eight-group IPv6 row, false the four-octet
	 * IPv4 row. It starts false, so a new form begins on IPv4.
	 */
	private boolean isIpv6=false;
	JctButton SetSubAdminPriv;
    private Util util;
    private SMSession session;

    /**
     * Opens the form in add mode for a user (type 2), because the null name makes setUser choose
     * mode 0.
     */
    public SMUIPanelUserInfo (SMSession mySession) {
        this (0, 2, null, mySession);
    } // constructor


/*
 *  Constructor, must supply the mode.
 *
 *  mode: 0 = add mode, 1 = update mode.
 */

    public SMUIPanelUserInfo (int mode, int type, String sUser, SMSession mySession) {
        // The mode stored here is replaced inside setUser, which sets 0 or 1 from whether sUser is
        // null.
        this.mode = mode;
        this.type = type;
        this.session = mySession;
        // Each factory is looked up by a string key and cast; setUser uses the one that matches
        // the type to load the named object.
        util = session.getUtil();
        userFac = (UserFactory)util.getFactory("RPUSER"); 
        roleFac = (RoleFactory)util.getFactory("ROLE");
        appFac = (ApplicationFactory)util.getFactory("APPLICATION");
        filetypeFac = (FileTypeFactory) util.getFactory("FILETYPE");
        grpFac = (GroupFactory) util.getFactory("RPGROUP");

        setLayout(new WGGridBagLayout());
        setBackground(Color.lightGray);
        tfUsername = new TextField(30);
        lbUsername=new Label("",Label.LEFT);
        tfPassword = new TextField(30);
        tfFullname = new TextField(30);
        tfDescription = new TextField(30);
        tfConfirmPassword = new TextField(30);
        tfPassword.setEchoChar('*');
        tfConfirmPassword.setEchoChar('*');
        cbox_change_password=new Checkbox(APUTResourceBundle.getString ("SA472"));
       	cbox_acc_disable=new Checkbox(APUTResourceBundle.getString ("SA473"));
	// Both address rows and the IPv4/IPv6 radio pair must exist before setUser runs, because
	// setUser, clearFields and initLayout all use them.
	initPVEdit();
	initCheckboxGroup();

        // file type edits
        tfMimetypename = new TextField(30);
        tfPortlet = new TextField(30);
        tfJavaclass = new TextField(30);

        lbMimetypename= new Label(APUTResourceBundle.getString ("SA475"));
        lbPortlet= new Label(APUTResourceBundle.getString ("SA476"));
        lbJavaclass= new Label(APUTResourceBundle.getString ("SA477"));
        // The authenticator lock-outs below run after setUser, so disabling the address fields
        // here is not undone by setUser's own setPVEditEditable call.
        setUser(type, sUser);
	if((type==2)||(type==3))
	{
		try
                {
			// Element 0 of the returned array is not examined. Entries from index 1 on are matched
			// against attribute names to disable the matching fields.
			auth = ClntAuthenticatorFactory.createAuthenticator();
			String[] LDAPSettings;
			LDAPSettings = auth.getInfo();
			// A user form whose array has more than one element disables the password box, its
			// confirmation and the must-change-password checkbox. For example, a two-element array
			// disables them, while a one-element array leaves them and also skips the loop.
			if(LDAPSettings.length>1 && type==2)
			{
				cbox_change_password.setEnabled(false);
				tfPassword.setEnabled(false);
				tfConfirmPassword.setEnabled(false);
			}
			for (int i=1; i<LDAPSettings.length ; i++)
			{
				// RPUSER.DESCRIPTION or RPGROUP.DESCRIPTION disables the description on type 2 and
				// type 3 forms, while RPUSER.CONTENT (full name field) and RPUSER.IP_ADDRESS act
				// only on a user form.
				if((LDAPSettings[i].equals("RPUSER.DESCRIPTION"))||(LDAPSettings[i].equals("RPGROUP.DESCRIPTION")))
					tfDescription.setEnabled(false);
				else if((LDAPSettings[i].equals("RPUSER.CONTENT"))&&(type==2))
					tfFullname.setEnabled(false);
				else if((LDAPSettings[i].equals("RPUSER.IP_ADDRESS"))&&(type==2))
					setPVEditEditable(false);
			}
			auth.destroy();
			auth=null;
		}
		catch(Exception e)
		{
			// A failure while creating or querying the authenticator is swallowed. The fields keep
			// whatever state was set before the throw, and the authenticator is still destroyed.
			if(auth!=null)
				auth.destroy();
			auth=null;
		}
	}
    } // constructor



    /**
     * Makes exactly one address row follow the argument. When isIpv6 is true, the eight IPv6
     * groups get the given editability (white when editable, light grey when not) and the four
     * IPv4 octets are always made read-only and grey; otherwise the roles swap. Calling it with
     * true therefore also moves input to the other row after isIpv6 changes.
     */
    private void setPVEditEditable(boolean editable)
    {
	if (isIpv6)
	{
		tfipadd1.setEditable(editable);
		tfipadd1.setBackColor(editable? Color.white:Color.lightGray);
		tfipadd2.setEditable(editable);
		tfipadd2.setBackColor(editable? Color.white:Color.lightGray);
		tfipadd3.setEditable(editable);
		tfipadd3.setBackColor(editable? Color.white:Color.lightGray);
		tfipadd4.setEditable(editable);
		tfipadd4.setBackColor(editable? Color.white:Color.lightGray);
		tfipadd5.setEditable(editable);
		tfipadd5.setBackColor(editable? Color.white:Color.lightGray);
		tfipadd6.setEditable(editable);
		tfipadd6.setBackColor(editable? Color.white:Color.lightGray);
		tfipadd7.setEditable(editable);
		tfipadd7.setBackColor(editable? Color.white:Color.lightGray);
		tfipadd8.setEditable(editable);
		tfipadd8.setBackColor(editable? Color.white:Color.lightGray);

		tfipadd11.setEditable(false);
		tfipadd11.setBackColor(Color.lightGray);
		tfipadd22.setEditable(false);
		tfipadd22.setBackColor(Color.lightGray);
		tfipadd33.setEditable(false);
		tfipadd33.setBackColor(Color.lightGray);
		tfipadd44.setEditable(false);
		tfipadd44.setBackColor(Color.lightGray);
	}
	else
	{
		tfipadd11.setEditable(editable);
		tfipadd11.setBackColor(editable? Color.white:Color.lightGray);
		tfipadd22.setEditable(editable);
		tfipadd22.setBackColor(editable? Color.white:Color.lightGray);
		tfipadd33.setEditable(editable);
		tfipadd33.setBackColor(editable? Color.white:Color.lightGray);
		tfipadd44.setEditable(editable);
		tfipadd44.setBackColor(editable? Color.white:Color.lightGray);

		tfipadd1.setEditable(false);
		tfipadd1.setBackColor(Color.lightGray);
		tfipadd2.setEditable(false);
		tfipadd2.setBackColor(Color.lightGray);
		tfipadd3.setEditable(false);
		tfipadd3.setBackColor(Color.lightGray);
		tfipadd4.setEditable(false);
		tfipadd4.setBackColor(Color.lightGray);
		tfipadd5.setEditable(false);
		tfipadd5.setBackColor(Color.lightGray);
		tfipadd6.setEditable(false);
		tfipadd6.setBackColor(Color.lightGray);
		tfipadd7.setEditable(false);
		tfipadd7.setBackColor(Color.lightGray);
		tfipadd8.setEditable(false);
		tfipadd8.setBackColor(Color.lightGray);
	}
    }
    /**
     * Empties all twelve address fields of both rows without touching isIpv6 or editability.
     */
    private void  initIPText()
    {
        String temp="";
	    tfipadd1.setText(temp);
        tfipadd2.setText(temp);
	    tfipadd3.setText(temp);
	    tfipadd4.setText(temp);
	    tfipadd5.setText(temp);
	    tfipadd6.setText(temp);
	    tfipadd7.setText(temp);
        tfipadd8.setText(temp);

        tfipadd11.setText(temp);
        tfipadd22.setText(temp);
	    tfipadd33.setText(temp);
	    tfipadd44.setText(temp);
    }

    private void initCheckboxGroup()
    {

        // Prefers separate IPv4 and IPv6 labels. If either is null or empty, both are derived from
        // the generic SA474 text by replacing its first "IP"; for example, "IP address" becomes
        // "IPv4 address" and "IPv6 address".
        String label4=APUTResourceBundle.getString ("SA4741");
        String label6=APUTResourceBundle.getString ("SA4742");
        String label="";
        if(label4==null||"".equals(label4)||label6==null||"".equals(label6))
        {
    	    label=APUTResourceBundle.getString ("SA474");
    	    label4=label.replaceFirst("IP", "IPv4");
    	    label6=label.replaceFirst("IP", "IPv6");
        }
	    // The initial selection follows isIpv6, which is still false during construction, so IPv4
	    // starts selected.
	    ipv4_ipv6 = new CheckboxGroup();
        ipv4Checkbox = new Checkbox(label4,ipv4_ipv6,!isIpv6);
        ipv6Checkbox = new Checkbox(label6,ipv4_ipv6,isIpv6);

       // The row is switched when a radio gains focus. If the group's selection is still the other
       // box at that moment, isIpv6 is set false and the IPv4 row becomes editable. Under the
       // IP_POLICY_NONE policy the handler returns before any change.
       ipv4Checkbox.addFocusListener(new FocusListener(){
        	public void focusGained(FocusEvent e){
				if(IS_IP_POLICY_NONE)
					return;
				Object obj = e.getSource();
				// The isInstance check guards the cast; the checkbox group is then read from the
				// source itself.
				if (Checkbox.class.isInstance(obj))
				{
					java.awt.Checkbox cb = (java.awt.Checkbox) obj;
					java.awt.CheckboxGroup cbg = cb.getCheckboxGroup();
					java.awt.Checkbox scb = cbg.getSelectedCheckbox();
					if(!(cb.equals(scb)))
					{
					   	isIpv6 = false;
					   	setPVEditEditable(true);
					}
			    }
			}
			public void focusLost(FocusEvent e){}
		});

       	// Mirror of the IPv4 handler: focusing this box while IPv4 is still selected sets isIpv6
       	// true and makes the eight-group row editable.
       	ipv6Checkbox.addFocusListener(new FocusListener(){
			public void focusGained(FocusEvent e){
				if(IS_IP_POLICY_NONE)
					return;
				Object obj = e.getSource();
	   		if (Checkbox.class.isInstance(obj))
	   		{
				java.awt.Checkbox cb = (java.awt.Checkbox) obj;
				java.awt.CheckboxGroup cbg = cb.getCheckboxGroup();
				java.awt.Checkbox scb = cbg.getSelectedCheckbox();

				if(!(cb.equals(scb)))
				{
			   		isIpv6 = true;
			   		setPVEditEditable(true);
				}
	   		}
			}
			public void focusLost(FocusEvent e){}
		});
   	}



    /**
     * Creates the eight IPv6 and four IPv4 editors with a 30 by 22 preferred size, sets the
     * characters each row allows, makes the separator labels, and attaches the length-limit
     * listener to all twelve.
     */
    private void initPVEdit()
    {
	tfipadd1=new PVEdit();
	tfipadd2=new PVEdit();
	tfipadd3=new PVEdit();
	tfipadd4=new PVEdit();
	tfipadd5=new PVEdit();
	tfipadd6=new PVEdit();
	tfipadd7=new PVEdit();
	tfipadd8=new PVEdit();

	tfipadd1.setPreferredSize(new Dimension(30,22));
	tfipadd2.setPreferredSize(new Dimension(30,22));
	tfipadd3.setPreferredSize(new Dimension(30,22));
	tfipadd4.setPreferredSize(new Dimension(30,22));
	tfipadd5.setPreferredSize(new Dimension(30,22));
	tfipadd6.setPreferredSize(new Dimension(30,22));
	tfipadd7.setPreferredSize(new Dimension(30,22));
	tfipadd8.setPreferredSize(new Dimension(30,22));

	//set pvedit CharacterMask
	String mask="0123456789AaBbCcDdEeFf*";
	String dot=" :";
	// IPv6 groups are given hexadecimal digits in either case plus '*'. '*' is also allowed in
	// IPv4 octets, where validate_user_info accepts any octet containing it without parsing.
	tfipadd1.setIncludeCharacters(mask);
	tfipadd2.setIncludeCharacters(mask);
	tfipadd3.setIncludeCharacters(mask);
	tfipadd4.setIncludeCharacters(mask);
	tfipadd5.setIncludeCharacters(mask);
	tfipadd6.setIncludeCharacters(mask);
	tfipadd7.setIncludeCharacters(mask);
	tfipadd8.setIncludeCharacters(mask);
	lbdot1=new Label(dot);
	lbdot2=new Label(dot);
	lbdot3=new Label(dot);
	lbdot4=new Label(dot);
	lbdot5=new Label(dot);
	lbdot6=new Label(dot);
	lbdot7=new Label(dot);
	lbdot8=new Label(dot);

	addListener(tfipadd1);
	addListener(tfipadd2);
	addListener(tfipadd3);
	addListener(tfipadd4);
	addListener(tfipadd5);
	addListener(tfipadd6);
	addListener(tfipadd7);
	addListener(tfipadd8);

        tfipadd11=new PVEdit();
	tfipadd22=new PVEdit();
	tfipadd33=new PVEdit();
	tfipadd44=new PVEdit();

	tfipadd11.setPreferredSize(new Dimension(30,22));
	tfipadd22.setPreferredSize(new Dimension(30,22));
	tfipadd33.setPreferredSize(new Dimension(30,22));
	tfipadd44.setPreferredSize(new Dimension(30,22));

	// IPv4 octets are given decimal digits and '*' only, with " ." separator labels.
	String mask2="0123456789*";
	String dot2=" .";
	tfipadd11.setIncludeCharacters(mask2);
	tfipadd22.setIncludeCharacters(mask2);
	tfipadd33.setIncludeCharacters(mask2);
	tfipadd44.setIncludeCharacters(mask2);
	lbdot11=new Label(dot2);
	lbdot22=new Label(dot2);
	lbdot33=new Label(dot2);
	lbdot44=new Label(dot2);

	addListener(tfipadd11);
	addListener(tfipadd22);
	addListener(tfipadd33);
	addListener(tfipadd44);
    }

   /**
    * Enforces a per-field length limit that depends on the active row, not on which row the field
    * belongs to. More than 3 characters while IPv4 is active shows message 1343, and more than 4
    * while IPv6 is active shows 13431; either way the text is reset to strvalue. For example, if a
    * field was empty when it gained focus, typing 1, 9 and 2 passes, and a fourth digit shows the
    * error and restores the empty text.
    */
   private void addListener(pv.awt.PVEdit editfield)
   {
	// Copied to a final local so the two anonymous listeners can refer to it.
	final PVEdit tfipadd=editfield;
	tfipadd.addTextListener
	  (new TextListener(){
	     public void textValueChanged(final TextEvent e){
		       if(!(isIpv6)&&(tfipadd.getText().length()>3))
		       {
				tfipadd.getText();
				SMDialogErr1 dlg=new SMDialogErr1(SUErrMsg.getErrMsg(1343));
					dlg.show();
				tfipadd.setText(strvalue);
				return;
		       }
		       else if(isIpv6&&(tfipadd.getText().length()>4))
		       {
				tfipadd.getText();
				SMDialogErr1 dlg=new SMDialogErr1(SUErrMsg.getErrMsg(13431));
				dlg.show();
				tfipadd.setText(strvalue);
				return;
		       }

	     }
	});
	tfipadd.addFocusListener(
		new FocusAdapter()
		{
		public void focusGained(final FocusEvent fe)
		{//set oldText
			// Each focus gain snapshots this field's text into the shared strvalue, which the text
			// listener restores on an over-long entry.
			strvalue=tfipadd.getText();
		}
	      });
    }

    /**
     * Once the peer exists, focus is moved to the name field; the constructor always creates that
     * field.
     */
    public void addNotify()
       {
        super.addNotify(); // Run the familys version of this method
        if (tfUsername != null)
            tfUsername.requestFocus();
        else
            tfPassword.requestFocus();
    }

    /**
     * show repeats the focus request so the name field gets focus each time the panel is shown
     * again, not only when it is first realized.
     */
    public void show()
    {
        super.show();
        if (tfUsername != null)
            tfUsername.requestFocus();
        else
            tfPassword.requestFocus();
    }

/*
 *  Sets the update mode to be either 0 or 1.
 */

    public void setMode (int mode) {
            this.mode = mode;
    } // setMode


    /**
     * Resets the form for add mode: text and address fields empty, account-disabled unchecked and
     * must-change-password checked. The file type fields are cleared only for type 11, where the
     * portlet field (disabled by setUser in update mode) is enabled again.
     */
    public void clearFields () {
        tfUsername.setText("");
        lbUsername.setText("");
        tfPassword.setText("");
        tfConfirmPassword.setText("");
        tfFullname.setText("");
        tfDescription.setText("");
        initIPText();
        cbox_acc_disable.setState(false);
        cbox_change_password.setState(true);
        if ( type == 11) {
            tfMimetypename.setText("");
            tfPortlet.setText("");
            tfJavaclass.setText("");
            tfPortlet.setEnabled(true);
        }
    } // clearFields


    /**
     * Reloads the panel for another object or type. It derives mode (a null name means add), reads
     * the IP policy for users, fills fields from the factory matching the type, and rebuilds the
     * layout. It can be called again on an existing panel.
     */
    public void setUser (int type, String sUser) {
        this.type = type;
        if (sUser == null)
            mode = 0;
        else
            mode = 1;

        if( type == 2 ) {
            try{
                // The configuration service port defaults to 6889 and is replaced by the
                // infosrvPort universal preference when the preferences exist. A non-numeric value
                // throws and is handled by the catch below, so no accessor is obtained.
                Properties univPrefs = util.getUniversalPrefs();
                int infosrvPort;
                infosrvPort = 6889;
                if( univPrefs != null ){
                    String port = univPrefs.getProperty("infosrvPort", String.valueOf(infosrvPort));
                    infosrvPort = Integer.parseInt(port);
                }
                confRw = ConfAccessorFactory.getInstance().getConfAccessor("", infosrvPort, "", (byte)0);
            }catch(Exception ex){
                System.out.println("Exception.. ln 423");
                if(confRw!=null)
                    confRw.destroy();
                confRw=null;
                ex.printStackTrace();
            }
            // If no accessor was obtained, getParameter throws inside this try, paramValue stays
            // null, and the policy falls back to the empty string, which is not IP_POLICY_NONE.
            // The finally block destroys and clears the accessor, so one is opened and closed per
            // call.
            Object paramValue = null;
            try{
                paramValue = confRw.getParameter("AUTHENTICATION");
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(confRw!=null)
                    confRw.destroy();
                confRw=null;
            }
            // The AUTHENTICATION value is cast to a String array whose index 3 holds the IP
            // policy. The address rows are editable unless that policy is IP_POLICY_NONE.
            String[] paramVal = (String[])paramValue;
            String IP_Policy = "";
            if (paramVal !=null)    IP_Policy = paramVal[3];
            IS_IP_POLICY_NONE = IP_Policy.equals("IP_POLICY_NONE");
            setPVEditEditable(!IS_IP_POLICY_NONE);
        }

        // Add mode stops here. After clearing the fields, the layout shows the editable name
        // field, and nothing is loaded from a factory.
        if (mode == 0) {
            clearFields();
            initLayout();
            return;
        }
        String line = "";
            if( type == 2 ) {
                UserIfc usrifc=(UserIfc)userFac.get(sUser);
                // The stored password is trimmed, passed through Utility.debugStr and placed in
                // both password boxes, so passwordConfirmed holds until one of them is edited; a
                // null password becomes empty text.
                String sPassword = usrifc.getPassword();
                if (sPassword!=null)
                    sPassword = Utility.debugStr(sPassword.trim());
                else
                    sPassword = "";
                tfPassword.setText(sPassword);
                // A selection end of 0 leaves none of the filled password selected.
                tfPassword.setSelectionEnd(0);
                tfConfirmPassword.setText(sPassword);
                tfFullname.setText((String)APUTResourceBundle.getString(usrifc.getFullName(),true));
                tfDescription.setText((String)APUTResourceBundle.getString(usrifc.getDescription(),true));
                String ipAdd=usrifc.getIP();
				// The stored address is trimmed, and empty text clears both rows. A colon after
				// the first character marks IPv6, and the text is split on colons into at least
				// eight groups; otherwise it is split on dots into at least four octets. For
				// example, "10.0.0.*" fills the octets with 10, 0, 0 and *.
				ipAdd = ipAdd==null?"":ipAdd.trim();
                if(ipAdd.equals("") && ipAdd.length()<=0)
                {
                	initIPText();
                }
                else
                {
                	//determine address version
                	if(ipAdd.indexOf(":")>0)
                   		isIpv6=true;
                	else
						isIpv6=false;
					String[] address=null;
					if(isIpv6)
					{
						address=ipAdd.split(":");
						tfipadd1.setText(address[0]);
						tfipadd2.setText(address[1]);
						tfipadd3.setText(address[2]);
						tfipadd4.setText(address[3]);
						tfipadd5.setText(address[4]);
						tfipadd6.setText(address[5]);
						tfipadd7.setText(address[6]);
						tfipadd8.setText(address[7]);
					}
					else
					{
						address=ipAdd.split("\\.");
						tfipadd11.setText(address[0]);
						tfipadd22.setText(address[1]);
						tfipadd33.setText(address[2]);
						tfipadd44.setText(address[3]);
					}
			
				}

                	// The radio selection follows the detected version. The rows are then
                	// re-enabled or locked again from the policy, because isIpv6 may have changed
                	// since the first call.
                	if(isIpv6)
					ipv4_ipv6.setSelectedCheckbox(ipv6Checkbox);
				else
					ipv4_ipv6.setSelectedCheckbox(ipv4Checkbox);

				setPVEditEditable(!IS_IP_POLICY_NONE);


                // The account-disabled box is checked when the user is not enabled or is locked
                // out, so getAccountinfo returns true in either case.
                boolean AccLockout=!((User) usrifc).isEnabled() || ((User) usrifc).isLockedOut();
                if (AccLockout){
                    cbox_acc_disable.setState(true);
                }
                else {
                    cbox_acc_disable.setState(false);
                }

            /*setChangepwd flag's display information*/

                Date date = new Date();
                long lTime = date.getTime();
                long lExpiredTime = 0;
                lExpiredTime = usrifc.getPasswdCreatedTime()+usrifc.getPasswdLifeTime();

                // The must-change-password box mirrors passwordExpired() on the loaded user.
                boolean Must_changepwd=usrifc.passwordExpired();
                if (Must_changepwd)
                    cbox_change_password.setState(true);
                else
                    cbox_change_password.setState(false);
            } // USER
            else if( type == 8 ) {
                RoleIfc roleifc=(RoleIfc)roleFac.get(sUser);
                tfDescription.setText((String)APUTResourceBundle.getString(roleifc.getDescription(),true));
                tfDescription.setSelectionEnd(0);
            }  // SUBADMIN type
            else if(type== 9){
                ApplicationIfc appifc=(ApplicationIfc)appFac.get(sUser);
                // Two fixed application descriptions, matched ignoring case, are shown through
                // their own resource keys; any other description is looked up by its own text.
                if(appifc.getDescription()!=null&&(appifc.getDescription()).equalsIgnoreCase("Create, Edit, Run Searches")){
                    tfDescription.setText((String)APUTResourceBundle.getString("Create,_edit,_run_searches",true));
                }else if(appifc.getDescription()!=null&&(appifc.getDescription()).equalsIgnoreCase("Create, Edit, Run links")){
                    tfDescription.setText((String)APUTResourceBundle.getString("Create,_edit,_run_links",true));
                }else{
                    tfDescription.setText((String)APUTResourceBundle.getString(appifc.getDescription(),true));
                }
                tfDescription.setSelectionEnd(0);
            } // APPLICATION
            else if( type == 11 ) {
                FileTypeIfc filetypeifc=(FileTypeIfc)filetypeFac.get(sUser);
                tfDescription.setText((String)APUTResourceBundle.getString(filetypeifc.getDescription(),true));
                tfMimetypename.setText(filetypeifc.getMimeType());
                tfMimetypename.setSelectionEnd(0);
                // The portlet field shows the linked application's name, or empty text when there
                // is none, and is disabled in update mode; clearFields enables it again.
                tfPortlet.setText((String)APUTResourceBundle.getString(filetypeifc.getApplication() != null ? filetypeifc.getApplication().getName() : "",true));
                tfPortlet.setEnabled(false);
                tfJavaclass.setText(filetypeifc.getFileClass());
            } // FILE_TYPE
            else { // GROUP
                GroupIfc grpifc =(GroupIfc)grpFac.get(sUser);
                tfDescription.setText( (String)APUTResourceBundle.getString(grpifc.getDescription(),true));
                tfDescription.setSelectionEnd(0);
        } // GROUP
        // The name goes into both the edit field and the label, and initLayout shows the field in
        // add mode and the label in update mode. Non-user names are passed through the resource
        // bundle, while a user name is shown as stored.
        tfUsername.setText(sUser);
        if(type!=2)
        	lbUsername.setText((String)APUTResourceBundle.getString(sUser,true));
        else lbUsername.setText(sUser);
        initLayout();
    } // setUser


    /**
     * Returns the trimmed name field, which setUser fills in update mode too, so the same source
     * is read in both modes.
     */
    public String getUsername () {
        if (tfUsername != null)
            return tfUsername.getText().trim();
        else if (lbUsername != null)
            return lbUsername.getText();
        else
            return null;
    } // getUsername


    /**
     * Passwords are returned untrimmed, unlike the other text getters, so spaces at either end
     * stay part of the value.
     */
    public String getPassword () {
        return tfPassword.getText();
    } // getPassword

    public String getFullname () {
        return tfFullname.getText().trim();
    } // getFullname

    public String getDescription () {
        return tfDescription.getText().trim();
    } // getDescription

    public String getConfirmPassword () {
        return tfConfirmPassword.getText();
    } // getConfirmPassword

    /**
     * Compares the two boxes exactly, without trimming; two empty boxes count as confirmed.
     */
    public boolean passwordConfirmed () {
        return getPassword().equals(getConfirmPassword());
    } //Confirm password is true


    public boolean getMustchangepwdinfo(){ //true:must change passwd when loged
        return cbox_change_password.getState();
    } //true: enable, false: disabled


    public boolean getAccountinfo(){
        return cbox_acc_disable.getState();
        //return true: disabled.false: enabled
    }

    	/**
    	 * Joins the active row's trimmed fields with ':' for IPv6 or '.' for IPv4. For example,
    	 * octets 192, 168, * and 1 give "192.168.*.1". An unfilled IPv4 row yields "..." and an
    	 * unfilled IPv6 row yields seven colons.
    	 */
    	public String getIPaddress()
	{
		StringBuffer ipadd=new StringBuffer();
		if(isIpv6){
		String dot=":";
		ipadd.append(tfipadd1.getText().trim());
		ipadd.append(dot);
		ipadd.append(tfipadd2.getText().trim());
		ipadd.append(dot);
		ipadd.append(tfipadd3.getText().trim());
		ipadd.append(dot);
		ipadd.append(tfipadd4.getText().trim());
		ipadd.append(dot);
		ipadd.append(tfipadd5.getText().trim());
		ipadd.append(dot);
		ipadd.append(tfipadd6.getText().trim());
		ipadd.append(dot);
		ipadd.append(tfipadd7.getText().trim());
		ipadd.append(dot);
		ipadd.append(tfipadd8.getText().trim());
		}
		else
		{
			String dot=".";
			ipadd.append(tfipadd11.getText().trim());
		ipadd.append(dot);
		ipadd.append(tfipadd22.getText().trim());
		ipadd.append(dot);
		ipadd.append(tfipadd33.getText().trim());
		ipadd.append(dot);
		ipadd.append(tfipadd44.getText().trim());
		}
		return ipadd.toString();
	}

    /**
     * The file type getters return trimmed text; setUser fills these fields only for type 11.
     */
    public String getMimeType () {
            return tfMimetypename.getText().trim();
    } // getMimeType

    public String getPortlet () {
            return tfPortlet.getText().trim();
    } // getPortlet

    public String getFileClass () {
            return tfJavaclass.getText().trim();
    } // getFileClass


    /**
     * Discards all children and rebuilds the grid from type and mode. Types 3, 8, 9 and 11 each
     * build their own titled box with a name row (the editable field in add mode, the label in
     * update mode) and add it to the panel. A user reuses the default box and gets an account box
     * beneath it.
     */
    void initLayout() {
        this.removeAll();
        //add jct group box
        jctbox_user = new JctGroupBox(1,1,2,1,0,APUTResourceBundle.getString ("SA478"));

        // This one layout instance is given to the name box and, for users, to both inner panels.
        WGGridBagLayout layout2 = new WGGridBagLayout();
        jctbox_user.setLayout(layout2);

        String usernameLabel = APUTResourceBundle.getString ("Common008");

        if (type == 3) {
            usernameLabel = APUTResourceBundle.getString("SA149");
            jctbox_user =new JctGroupBox(1,1,2,1,0,APUTResourceBundle.getString ("SA479"));
            jctbox_user.setLayout(layout2);
            WGGridBagLayout.constrain(jctbox_user, new Label(usernameLabel, Label.LEFT), 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);
            if (mode == 0)
                WGGridBagLayout.constrain(jctbox_user, tfUsername, 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 1.0, 5, 5, 5, 5);
            else
                WGGridBagLayout.constrain(jctbox_user, lbUsername, 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 1.0, 5, 5, 5, 5);
            WGGridBagLayout.constrain(this, jctbox_user, 0, 0, 1, 2, GridBagConstraints.NONE, GridBagConstraints.CENTER, 1.0, 1.0, 5, 5, 5, 5);

        }

        if( type ==8 )
        {
            usernameLabel = APUTResourceBundle.getString("SA286");
            jctbox_user =new JctGroupBox(1,1,2,1,0,APUTResourceBundle.getString ("SA480"));
            jctbox_user.setLayout(layout2);
            WGGridBagLayout.constrain(jctbox_user, new Label(usernameLabel, Label.LEFT), 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);
            if (mode == 0)
                WGGridBagLayout.constrain(jctbox_user, tfUsername, 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 1.0, 5, 5, 5, 5);
            else
                WGGridBagLayout.constrain(jctbox_user, lbUsername, 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 1.0, 5, 5, 5, 5);
            //create button SetPriv (it is not placed in the layout)
            SetSubAdminPriv=new JctButton(APUTResourceBundle.getString("SA266"));
            WGGridBagLayout.constrain(jctbox_user, new Label("",Label.LEFT), 1, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);
            WGGridBagLayout.constrain(this, jctbox_user, 0, 0, 1, 2, GridBagConstraints.NONE, GridBagConstraints.CENTER, 1.0, 1.0, 5, 5, 5, 5);
        }


        if( type == 11 ) {
            usernameLabel = APUTResourceBundle.getString("SA288");
            jctbox_user =new JctGroupBox(1,1,2,1,0,APUTResourceBundle.getString ("SA481"));
            jctbox_user.setLayout(layout2);
            WGGridBagLayout.constrain(jctbox_user, new Label(usernameLabel, Label.LEFT), 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);
            if (mode == 0)
                WGGridBagLayout.constrain(jctbox_user, tfUsername, 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 1.0, 5, 5, 5, 5);
            else
                WGGridBagLayout.constrain(jctbox_user, lbUsername, 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 1.0, 5, 5, 5, 5);
            // The file type box adds description, MIME type, portlet and class fields, each beside
            // its label.
            WGGridBagLayout.constrain(jctbox_user, new Label(APUTResourceBundle.getString ("Common055"), Label.LEFT), 0, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);
            WGGridBagLayout.constrain(jctbox_user, lbMimetypename, 0, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);
            WGGridBagLayout.constrain(jctbox_user, lbPortlet, 0, 3, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);
            WGGridBagLayout.constrain(jctbox_user, lbJavaclass, 0, 4, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);

            WGGridBagLayout.constrain(jctbox_user, tfDescription, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);
            WGGridBagLayout.constrain(jctbox_user, tfMimetypename, 1, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);
            WGGridBagLayout.constrain(jctbox_user, tfPortlet, 1, 3, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);
            WGGridBagLayout.constrain(jctbox_user, tfJavaclass, 1, 4, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);

            WGGridBagLayout.constrain(this, jctbox_user, 0, 0, 1, 2, GridBagConstraints.NONE, GridBagConstraints.CENTER, 1.0, 1.0, 5, 5, 5, 5);
        }

        if( type == 9  ) {
            usernameLabel = APUTResourceBundle.getString("SA287");
            jctbox_user =new JctGroupBox(1,1,2,1,0,APUTResourceBundle.getString ("SA482"));
            jctbox_user.setLayout(layout2);
            WGGridBagLayout.constrain(jctbox_user, new Label(usernameLabel, Label.LEFT), 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);
            if (mode == 0)
                WGGridBagLayout.constrain(jctbox_user, tfUsername, 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 1.0, 5, 5, 5, 5);
            else
                WGGridBagLayout.constrain(jctbox_user, lbUsername, 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 1.0, 5, 5, 5, 5);
            WGGridBagLayout.constrain(this, jctbox_user, 0, 0, 1, 2, GridBagConstraints.NONE, GridBagConstraints.CENTER, 1.0, 1.0, 5, 5, 5, 5);
        }

        // User layout: name, password, confirmation, full name and description rows go into the
        // default box. The account box holds the two checkboxes and an address panel containing
        // the radio pair, the four octet fields and the eight group fields with their separator
        // labels.
        if( type == 2 ) {

            WGGridBagLayout.constrain(jctbox_user, new Label(usernameLabel, Label.LEFT), 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);
            if (mode == 0)
                WGGridBagLayout.constrain(jctbox_user, tfUsername, 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 1.0, 5, 5, 5, 5);
            else
                WGGridBagLayout.constrain(jctbox_user, lbUsername, 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 1.0, 5, 5, 5, 5);

            // Fresh panels are made on each rebuild because removeAll discarded the previous ones;
            // the local panel_acc hides the field of the same name.
            WGPanel panel_acc=new WGPanel();
            WGPanel panel_ip=new WGPanel();
            panel_acc.setLayout(layout2);
            panel_ip.setLayout(layout2);


            WGGridBagLayout.constrain(jctbox_user, new Label(APUTResourceBundle.getString ("Common009"), Label.LEFT), 0, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);
            WGGridBagLayout.constrain(jctbox_user, new Label(APUTResourceBundle.getString ("Common012"), Label.LEFT), 0, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);
            WGGridBagLayout.constrain(jctbox_user, new Label(APUTResourceBundle.getString("SA150"), Label.LEFT), 0, 3, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);
            WGGridBagLayout.constrain(jctbox_user, new Label(APUTResourceBundle.getString ("Common055"), Label.LEFT), 0, 4, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);

            WGGridBagLayout.constrain(jctbox_user, tfPassword, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);
            WGGridBagLayout.constrain(jctbox_user, tfConfirmPassword, 1, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);
            WGGridBagLayout.constrain(jctbox_user, tfFullname, 1, 3, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);
            WGGridBagLayout.constrain(jctbox_user, tfDescription, 1, 4, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);

            WGGridBagLayout.constrain(panel_acc, cbox_acc_disable, 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 1.0, 1, 1, 1, 5);
            WGGridBagLayout.constrain(panel_acc, cbox_change_password, 0, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 1.0, 1, 1, 1, 5);
            WGGridBagLayout.constrain(panel_ip,ipv4Checkbox,0,1,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.WEST,1.0,1.0,1,1,1,5);
            WGGridBagLayout.constrain(panel_ip,tfipadd11,2,1,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.WEST,1.0,1.0,2,0,2,1);
            WGGridBagLayout.constrain(panel_ip,lbdot11,3,1,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.CENTER,1.0,1.0,2,2,2,0);
            WGGridBagLayout.constrain(panel_ip,tfipadd22,4,1,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.WEST,1.0,1.0,2,0,2,1);
            WGGridBagLayout.constrain(panel_ip,lbdot22,5,1,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.CENTER,1.0,1.0,2,2,2,0);
            WGGridBagLayout.constrain(panel_ip,tfipadd33,6,1,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.WEST,1.0,1.0,2,0,2,1);
            WGGridBagLayout.constrain(panel_ip,lbdot33,7,1,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.CENTER,1.0,1.0,2,2,2,0);
            WGGridBagLayout.constrain(panel_ip,tfipadd44,8,1,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.WEST,1.0,1.0,2,0,2,1);
            WGGridBagLayout.constrain(panel_ip,ipv6Checkbox,0,2,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.WEST,1.0,1.0,1,1,1,5);
            WGGridBagLayout.constrain(panel_ip,tfipadd1,2,2,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.WEST,1.0,1.0,2,0,2,1);
            WGGridBagLayout.constrain(panel_ip,lbdot1,3,2,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.CENTER,1.0,1.0,2,2,2,0);
            WGGridBagLayout.constrain(panel_ip,tfipadd2,4,2,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.WEST,1.0,1.0,2,0,2,1);
            WGGridBagLayout.constrain(panel_ip,lbdot2,5,2,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.CENTER,1.0,1.0,2,2,2,0);
            WGGridBagLayout.constrain(panel_ip,tfipadd3,6,2,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.WEST,1.0,1.0,2,0,2,1);
            WGGridBagLayout.constrain(panel_ip,lbdot3,7,2,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.CENTER,1.0,1.0,2,2,2,0);
            WGGridBagLayout.constrain(panel_ip,tfipadd4,8,2,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.WEST,1.0,1.0,2,0,2,1);
            WGGridBagLayout.constrain(panel_ip,lbdot4,9,2,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.CENTER,1.0,1.0,2,2,2,0);
            WGGridBagLayout.constrain(panel_ip,tfipadd5,10,2,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.WEST,1.0,1.0,2,0,2,1);
            WGGridBagLayout.constrain(panel_ip,lbdot5,11,2,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.CENTER,1.0,1.0,2,2,2,0);
            WGGridBagLayout.constrain(panel_ip,tfipadd6,12,2,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.WEST,1.0,1.0,2,0,2,1);
            WGGridBagLayout.constrain(panel_ip,lbdot6,13,2,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.CENTER,1.0,1.0,2,2,2,0);
            WGGridBagLayout.constrain(panel_ip,tfipadd7,14,2,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.WEST,1.0,1.0,2,0,2,1);
            WGGridBagLayout.constrain(panel_ip,lbdot7,15,2,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.CENTER,1.0,1.0,2,2,2,0);
            WGGridBagLayout.constrain(panel_ip,tfipadd8,16,2,1,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.WEST,1.0,1.0,2,0,2,5);

            WGGridBagLayout.constrain(panel_acc,panel_ip,0,2,1,1,GridBagConstraints.BOTH,GridBagConstraints.WEST,1.0,1.0,5,5,5,5);

            jctbox_acc = new JctGroupBox(1,1,2,1,0,APUTResourceBundle.getString ("SA483"));

            jctbox_acc.setLayout(WGGridBagLayout.manager);
            WGGridBagLayout.constrain(jctbox_acc, panel_acc, 1, 1, 1,1,GridBagConstraints.BOTH,GridBagConstraints.WEST,1.0, 1.0, 5, 5, 5, 5);
            WGGridBagLayout.constrain(this, jctbox_user, 0, 0, 1, 2, GridBagConstraints.NONE, GridBagConstraints.CENTER, 1.0, 1.0, 5, 5, 5, 5);
            WGGridBagLayout.constrain(this, jctbox_acc, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 5, 5, 5, 5);

        } // USER type

        else if( type != 11 ) {
                // Every type other than user and file type gets a description row beneath its name
                // row, added to whichever box jctbox_user refers to at this point.
                WGGridBagLayout.constrain(jctbox_user, new Label(APUTResourceBundle.getString ("Common055"), Label.LEFT), 0, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);
                WGGridBagLayout.constrain(jctbox_user, tfDescription, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 1.0, 1.0, 5, 5, 5, 5);
            }
        // validate lays out the rebuilt children, which matters when the panel is already showing.
        validate();
    }


/**
 * Checks the active address row and returns false after showing an error dialog for the first
 * problem found. A partly filled row gives message 1300, and for IPv4 a fully filled octet without
 * '*' outside 0 to 255 gives 1293. An entirely empty row passes.
 */
public boolean validate_user_info()
{
	boolean jalvofen_authenticate=false;

	try
	{
		auth = ClntAuthenticatorFactory.createAuthenticator();
		jalvofen_authenticate=auth.isUsingJalvofenAuth();
	}
	catch(Exception e)
	{
		if(auth!=null)
			auth.destroy();
		auth=null;
	}
	
	// auth is destroyed and cleared on every path, leaving the field null, as the constructor
	// does.
	if(auth!=null)
		auth.destroy();
	auth=null;


	if(isIpv6){
		String empty="";
		// IPv6 fields are trimmed before the emptiness test, and only the all-or-none rule is
		// applied, with no value check. For example, six filled groups and two blank ones fail
		// with 1300, while eight blank groups pass.
		if(tfipadd1.getText().trim().equals(empty)||tfipadd2.getText().trim().equals(empty)||
		       tfipadd3.getText().trim().equals(empty)||tfipadd4.getText().trim().equals(empty)||
		       tfipadd5.getText().trim().equals(empty)||tfipadd6.getText().trim().equals(empty)||
		       tfipadd7.getText().trim().equals(empty)||tfipadd8.getText().trim().equals(empty)){
			if(!(tfipadd1.getText().trim().equals(empty)&&tfipadd2.getText().trim().equals(empty)&&
		       tfipadd3.getText().trim().equals(empty)&&tfipadd4.getText().trim().equals(empty)&&
		       tfipadd5.getText().trim().equals(empty)&&tfipadd6.getText().trim().equals(empty)&&
		       tfipadd7.getText().trim().equals(empty)&&tfipadd8.getText().trim().equals(empty)))
       		{
			SMDialogErr1 dlg=new SMDialogErr1(SUErrMsg.getErrMsg(1300));
               	dlg.show();
               	return false;
       		}
		}
	}
	else
	{
		// IPv4 emptiness is tested on the untrimmed text; the range checks run only when all four
		// octets are non-empty.
		if(tfipadd11.getText().equals("")||tfipadd22.getText().equals("")||
		tfipadd33.getText().equals("")||tfipadd44.getText().equals("")){
			if(!(tfipadd11.getText().equals("")&&tfipadd22.getText().equals("")&&
                     tfipadd33.getText().equals("")&&tfipadd44.getText().equals("")))
                         {
			      SMDialogErr1 dlg=new SMDialogErr1(SUErrMsg.getErrMsg(1300));
                              dlg.show();
                              return false;
                              }

		}else{
			// An octet containing '*' is accepted without parsing; any other is parsed and must
			// lie in 0 to 255. For example, "300" fails with 1293, while "25*" and "255" pass.
			if(tfipadd11.getText().indexOf('*')>-1){
			}else if((Integer.parseInt(tfipadd11.getText()))>255||(Integer.parseInt(tfipadd11.getText()))<0){
				       	SMDialogErr1 dlg=new SMDialogErr1(SUErrMsg.getErrMsg(1293));
                         dlg.show();
                         return false;
			}
			if(tfipadd22.getText().indexOf('*')>-1){
			}else if((Integer.parseInt(tfipadd22.getText()))>255||(Integer.parseInt(tfipadd22.getText()))<0){
				       	SMDialogErr1 dlg=new SMDialogErr1(SUErrMsg.getErrMsg(1293));
                        	dlg.show();
                        	return false;
			}
			if(tfipadd33.getText().indexOf('*')>-1){
			}else if((Integer.parseInt(tfipadd33.getText()))<0||(Integer.parseInt(tfipadd33.getText()))>255){
 				       	SMDialogErr1 dlg=new SMDialogErr1(SUErrMsg.getErrMsg(1293));
                        	dlg.show();
                        	return false;
			}
			if(tfipadd44.getText().indexOf('*')>-1){
			}else if((Integer.parseInt(tfipadd44.getText()))>255||(Integer.parseInt(tfipadd44.getText()))<0){
				       	SMDialogErr1 dlg=new SMDialogErr1(SUErrMsg.getErrMsg(1293));
                        	dlg.show();
                        	return false;
			}
		}
	   }
	return true;
}

	/**
	 * Shows message 1343, the one the IPv4 length check uses, and returns false so a caller can
	 * return the result directly.
	 */
	public boolean displayErr1343()
	{
		SMDialogErr1 dlg=new SMDialogErr1(SUErrMsg.getErrMsg(1343));
               	dlg.show();
		return false;
	}

}
