/*
 * Shows one category of a contact's details, either websites, education or employment, as a single
 * form group. setContact stores the contact and the category, rebuilds the group from the matching
 * list and creates the views, so nothing is shown until it is called. Education and employment
 * rows open a single-category search filtered on the school or company through an evvania search
 * URI. Website rows have no click action.
 */
package com.evvania.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.evvania.android.R;
import com.evvania.android.activity.ContactDetailActivity;
import com.evvania.android.activity.SearchActivity;
import com.evvania.android.form.BWFormFragment;
import com.evvania.android.form.BWFormGroup;
import com.evvania.android.form.BWFormModel;
import com.evvania.android.model.Contact;
import com.evvania.android.model.Education;
import com.evvania.android.model.Employment;
import com.evvania.android.model.Website;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactDetailFragment extends BWFormFragment {

	Contact contact;
    ContactDetailActivity.ContactDetails contactDetails;
	public void setContact(Contact contact, ContactDetailActivity.ContactDetails contactDetails) {
		this.contact = contact;
        this.contactDetails = contactDetails;
		// Clearing first means a later call for another contact or category replaces the group
		// instead of appending to it.
		groups.clear();
		BWFormGroup detailGroup = new BWFormGroup();
		// Rows inside the group are separated by this in-group separator layout.
		detailGroup.setSeparatorResource(R.layout.bw_form_ingroup_separator);
		detailGroup.addAll(createModels(contactDetails));

		groups.add(detailGroup);
		createViews();
	}
	
	/**
	 * The category passed to setContact picks which list is turned into rows.
	 */
	private Collection<BWFormModel> createModels(ContactDetailActivity.ContactDetails detail) {
        Collection<BWFormModel> result = null;
        switch (detail) {
		case WEBSITE:
			result = addWebsiteModels();
			break;
		case EDUCATION:
			result = addEducationModels();
			break;
		case EMPLOYMENT:
			result = addEmploymentModels();
			break;
		}
        return result;
	}
	
	private Collection<BWFormModel> addWebsiteModels() {
		List<BWFormModel> ret = new ArrayList<BWFormModel>();
		for (Website website : contact.getWebsites()) {
			BWFormModel model = new BWFormModel(website.getUrl(), null, R.drawable.website);
			ret.add(model);
		}
		// An empty model is added after the real entries, so a contact with no websites still
		// yields one row.
		ret.add(new BWFormModel());
		return ret;
	}
	
	private Collection<BWFormModel> addEducationModels() {
		List<BWFormModel> ret = new ArrayList<BWFormModel>();
		for (Education education : contact.getEducations()) {
			// The school is the title and the year string the subtitle; a click searches by
			// school.
			BWFormModel model = new BWFormModel(education.getSchool(), education.getYearStr(), R.drawable.education);
			model.setOnClickListener(openSearchForEducation(education));
            ret.add(model);
		}
		ret.add(new BWFormModel());
		return ret;
	}
	
	private Collection<BWFormModel> addEmploymentModels() {
		List<BWFormModel> ret = new ArrayList<BWFormModel>();
		for (Employment employment : contact.getEmployments()) {
			// The company is the title and the position the subtitle; a click searches by company.
			BWFormModel model = new BWFormModel(employment.getCompany(), employment.getPosition(), R.drawable.employment);
            model.setOnClickListener(openSearchForEmployee(employment));
            ret.add(model);
		}
		ret.add(new BWFormModel());
		return ret;
	}

    private View.OnClickListener openSearchForEmployee(final Employment employment) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String start = "evvania://search/?";
                // The filter key is already percent-encoded, so only the term and the title go
                // through Uri.encode.
                String filterParam = "filters%5Bemployment.company%5D";
                String term = Uri.encode(employment.getCompany());
                String titleParam = "&title";
                String title = Uri.encode(employment.getCompany());
                String url = start + filterParam + "=" + term + titleParam + "=" + title;
                openSearchActivity(url, getActivity());
            }
        };
    }

    private View.OnClickListener openSearchForEducation(final Education education) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String start = "evvania://search/?";
                String filterParam = "filters%5Beducation.school%5D";
                String term = Uri.encode(education.getSchool());
                String titleParam = "&title";
                String title = Uri.encode(education.getSchool());
                String url = start + filterParam + "=" + term + titleParam + "=" + title;
                openSearchActivity(url, getActivity());
            }
        };
    }

    /**
     * Turns the URL into a search intent in single-category mode and starts it from the given
     * context; the listeners pass getActivity().
     */
    public void openSearchActivity(String url, Context context) {
        Uri uri = Uri.parse(url);
        Intent intent = SearchActivity.getIntentForQueryAndMode(context, uri, SearchActivity.SEARCH_MODE_SINGLE_CATEGORY);
        context.startActivity(intent);
    }
}
