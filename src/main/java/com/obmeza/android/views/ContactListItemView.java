/*
 * Fills one contact-list row from an IPerson and acts as a checkable list item. onFinishInflate
 * caches the check box, and isChecked, setChecked and toggle all forward to it, so they need
 * inflation to have finished. setPerson looks up its child views on every call and sets the label,
 * detail line, type label, avatar, check state, source logos, free-messaging tag and section
 * label. It also tags the delete view with the person, so a listener given to setDeleteListener
 * can tell which contact was tapped.
 */
package com.obmeza.android.views;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmeza.android.R;
import com.obmeza.android.resources.helpers.PersonHelper;
import com.obmeza.android.utils.UIUtils;
import com.talnorio.api.resources.interfaces.IExternalId;
import com.talnorio.api.resources.interfaces.IPerson;
import com.talnorio.api.utils.TalnoRioUtils;
import com.talnorio.cache.manager.ImageCache;

import java.util.List;

public class ContactListItemView extends LinearLayout implements Checkable {

    private static final String LOG_TAG = ContactListItemView.class.getName();

    private CheckedTextView checkBox;
    private LinearLayout nameAndDetail;
    private IPerson person;

    public ContactListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Kept in a field because the Checkable methods below use it; before inflation it is null
        // and those calls would throw a NullPointerException.
        checkBox = (CheckedTextView)findViewById(R.id.contact_list_check);
    }

    public IPerson getPerson() {
        return person;
    }

    /**
     * With null data only the field is cleared and the row keeps whatever it showed before.
     * isSelected is applied only when isSelectable is true, and a sort of 2 hides the section
     * label.
     */
    public void setPerson(final IPerson data, boolean isSelected, boolean isSelectable, int sort) {
        this.person = data;

        if (person != null) {
            ImageView avatarIcon = (ImageView)findViewById(R.id.contact_list_item_avatar);
            nameAndDetail = (LinearLayout)findViewById(R.id.contact_list_item_name_and_detail);
            nameAndDetail.setVisibility(LinearLayout.VISIBLE);
            TextView primaryPhoneNumber = (TextView)findViewById(R.id.contact_list_item_name_and_type);
            TextView detail = (TextView)findViewById(R.id.contact_list_item_detail);
            TextView phoneType = (TextView) findViewById(R.id.contact_list_item_number_type);

            // The label comes from the helper with true and is parsed as HTML; the same helper
            // with false is compared with the phone below.
            primaryPhoneNumber.setText(Html.fromHtml(PersonHelper.getNameOrPhoneAndSourceInPerens(data, true)));

            String detailString = "";
            // The phone is added as a detail only when it is not already the plain label and is
            // not a generated username. For example, a contact labelled Ann with phone 555-0100
            // shows (555-0100), while a contact labelled by its own phone number gets no detail,
            // so the number is not shown twice.
            if (!PersonHelper.getNameOrPhoneAndSourceInPerens(data, false).equals(person.getPhone()) && !TalnoRioUtils.isGeneratedUsername(person.getPhone())) {
                if (data.getPhone() != null) {
                    detailString = "(" + data.getPhone() + ")";
                }
            }

            // Phone wins over email, and email over Facebook. The email branch replaces any detail
            // with the address, and the Facebook branch replaces it with the availability text
            // when presence is 1, or with an empty string otherwise.
            if(person.getPhone() != null) {
            	int phoneString = getPhoneTypeString(person.getPhoneType());
            	phoneType.setText(phoneString);
            } else if (data.getEmail() != null) {
            	phoneType.setText(R.string.email_type);
                detailString = "(" + data.getEmail() + ")";
            } else if (data.getContactType() == IPerson.CONTACT_TYPE_FACEBOOK) {
            	phoneType.setText(R.string.facebook_account_title);
            	if(person.getPresence() == 1 /*available*/) {
            	detailString = getContext().getString(R.string.contact_list_fb_contact_available);
            	} else {
            		detailString = "";
            	}
            } else {
            	phoneType.setText("");
            }
            
            detail.setText(detailString);

            // The Facebook avatar is used only when the person has no avatar URL of their own, and
            // only the first external id is checked.
            List<IExternalId> extIds = person.getExternalIds();
            String url = person.getAvatarUrl();
            
            if(extIds != null && !extIds.isEmpty()){
            	IExternalId tempId = extIds.get(0);
            	if(tempId != null 
            			&& "facebook".equals(tempId.getService())
            			&&  url == null){
            	    url = tempId.getAvatarUrl();  
            	}
            }                       
            
            int defaultIcon = UIUtils.getAvatarIconResource(person.getId(), true, true, false);
            
            avatarIcon.setTag(url);
            ImageCache.getInstance().fetchAndDisplayImage(url, avatarIcon, defaultIcon);
            if (isSelectable) {
                setChecked(isSelected);
            } else {
                findViewById(R.id.contact_list_check).setVisibility(View.GONE);
            }
            
            // Lets the delete listener read the contact back from the clicked view's tag.
            findViewById(R.id.contact_list_delete).setTag(person);
            
            int contactLogo = person.getContactType();
		  	ImageView bkLogo = (ImageView) findViewById(R.id.contact_list_bklogo);
			ImageView fbLogo = (ImageView) findViewById(R.id.contact_list_fblogo);
			// Contact type 0 shows only the app logo, 1 shows both, 2 hides both and 3 shows only
			// the Facebook logo; any other value leaves both logos as the row last had them.
			switch (contactLogo) {
			case 0:
				fbLogo.setVisibility(View.GONE);
				bkLogo.setVisibility(View.VISIBLE);
				bkLogo.setImageResource(R.drawable.icon);
				break;
			case 1:
				fbLogo.setVisibility(View.VISIBLE);
				fbLogo.setImageResource(R.drawable.facebook_icon);
				bkLogo.setVisibility(View.VISIBLE);
				bkLogo.setImageResource(R.drawable.icon);
				break;
			case 2:
				bkLogo.setVisibility(View.GONE);
				fbLogo.setVisibility(View.GONE);
				break;
			case 3:
				fbLogo.setVisibility(View.VISIBLE);
				bkLogo.setVisibility(View.GONE);
				fbLogo.setImageResource(R.drawable.facebook_icon);
				break;
			}
			
			if (person.isFreeMessaging()) {
            	findViewById(R.id.contact_list_item_free_text).setVisibility(View.VISIBLE);	
            } else {
            	findViewById(R.id.contact_list_item_free_text).setVisibility(View.GONE);	
            }
			
            TextView sectionLabel = (TextView)findViewById(R.id.contact_list_item_sectionlabel);
            // The label is only ever hidden here, never made visible again.
            if(person.getDisplayName() == null || sort == 2){
            	sectionLabel.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Maps a numeric phone type to a string resource, for example 2 to mobile and 17 to work
     * mobile. Codes 0 and 7 and any code not listed all give the other label.
     */
    private int getPhoneTypeString(int phoneTypeId) {
    	switch (phoneTypeId) {
		case 19 :
			return R.string.phone_type_assistant;
		case 8 :
			return R.string.phone_type_callback;
		case 9 :
			return R.string.phone_type_car;
		case 10 :
			return R.string.phone_type_company_main;
		case 5 :
			return R.string.phone_type_fax_home;
		case 4 :
			return R.string.phone_type_fax_work;
		case 1 :
			return R.string.phone_type_home;
		case 11 :
			return R.string.phone_type_isdn;
		case 12 :
			return R.string.phone_type_main;
		case 20 :
			return R.string.phone_type_mms;
		case 2 :
			return R.string.phone_type_mobile;
		case 7 :
			return R.string.phone_type_other;
		case 13 :
			return R.string.phone_type_other_fax;
		case 6 :
			return R.string.phone_type_pager;
		case 14 :
			return R.string.phone_type_radio;
		case 15 :
			return R.string.phone_type_telex;
		case 16 :
			return R.string.phone_type_tty_tdd;
		case 3 :
			return R.string.phone_type_work;
		case 17 :
			return R.string.phone_type_work_mobile;
		case 18 :
			return R.string.phone_type_work_pager;
		case 0 :
			return R.string.phone_type_other;
    	}
    	return R.string.phone_type_other;
	}

    @Override
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }
    
    /**
     * Hides the check box the same way setPerson does for rows that cannot be selected.
     */
    public void setCheckedHidden() {
        findViewById(R.id.contact_list_check).setVisibility(View.GONE);
    }
    

    @Override
    public void toggle() {
        checkBox.toggle();
    }

    /**
     * Wires the listener and makes the delete view visible; the listener can read the contact from
     * the tag setPerson put on that view.
     */
    public void setDeleteListener(View.OnClickListener listener) {
        View deleteView = findViewById(R.id.contact_list_delete);
        deleteView.setOnClickListener(listener);
        deleteView.setVisibility(View.VISIBLE);
    }
}
