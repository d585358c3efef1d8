package co.welnevo.nelson.fragment.auth;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.ActivityCallbacks;
import co.welnevo.nelson.fragment.BaseFragment;
import co.welnevo.nelson.model.AccountService;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.User;

import com.heetch.countrypicker.Country;
import com.heetch.countrypicker.CountryPickerCallbacks;
import com.heetch.countrypicker.CountryPickerDialog;
import com.heetch.countrypicker.Utils;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Phone entry step. It picks a country, enables Next only for a well-formed number, and requests
 * an SMS code.
 */
public class PhoneFragment extends BaseFragment {

    private TextView countryCodeView;
    private EditText phoneInput;

    private View nextButton;

    private AccountService userService;

    private Country selectedCountry;

    public static PhoneFragment newInstance() {
        PhoneFragment fragment = new PhoneFragment();
        return fragment;
    }

    public PhoneFragment() {
    }

    /**
     * Preselects a country before the view exists. selectedCountry stays null if there is no
     * telephony service, no country list or no match. onViewCreated then falls back to the default
     * country resources.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        List<Country> allCountries = Utils.parseCountries(Utils.getCountriesJSON(context));
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (manager == null || allCountries == null) {
            return;
        }

        // This can be an empty string, for example with no network, and then no country matches.
        // The network gives the ISO code in lower case ("us"), the country list in upper case.
        String countryIso = manager.getNetworkCountryIso();
        for (Country country: allCountries) {
            if (country.getIsoCode().equalsIgnoreCase(countryIso)) {
                selectedCountry = country;
                // The first matching country wins.
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userService = AppRepositories.getInstance().getAccountService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        countryCodeView = (TextView) view.findViewById(R.id.phone_code_view);
        phoneInput = (EditText) view.findViewById(R.id.phone_number_input);
        nextButton = view.findViewById(R.id.button_next);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPhoneCode();
            }
        });

        countryCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryPicker();
            }
        });

        // Stays disabled until the second watcher sees text matching Patterns.PHONE.
        nextButton.setEnabled(false);
        // The formatting watcher adds separators as the user types. Patterns.PHONE below therefore
        // checks formatted text, which it accepts with spaces, dashes and parentheses.
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateNextButton();
            }
        });

        // Only reached when onAttach found no match and no country has been chosen yet in this
        // instance. From here on selectedCountry is non-null, which updateCountryCode and
        // sendPhoneCode rely on.
        if (selectedCountry == null) {
            selectedCountry = new Country(getString(R.string.default_country_iso), getString(R.string.default_country_code));
        }

        updateCountryCode();
    }

    private void showCountryPicker() {
        CountryPickerDialog picker;
        // The callback replaces the selection and refreshes the shown code. flagResId is ignored.
        picker = new CountryPickerDialog(getContext(), new CountryPickerCallbacks() {
            @Override
            public void onCountrySelected(Country country, int flagResId) {
                selectedCountry = country;
                updateCountryCode();
            }
        });
        picker.show();
    }

    private void updateCountryCode() {
        countryCodeView.setText(getString(R.string.international_code, selectedCountry.getDialingCode()));
    }

    private void updateNextButton() {
        String phone = phoneInput.getText().toString();
        // Empty or malformed input disables Next.
        nextButton.setEnabled(Patterns.PHONE.matcher(phone).matches());
    }

    private void sendPhoneCode() {
        String countryCode = countryCodeView.getText().toString();
        final String phoneNumber = phoneInput.getText().toString();

        // phoneNumber is sent as typed, including any separators added by the formatting watcher.
        Subscription s = userService.verifyPhone(selectedCountry.getDialingCode(), phoneNumber, selectedCountry.getIsoCode())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        onPhoneSent(user);
                    }

                    private void onPhoneSent(User user) {
                        getDataStore().track(" phone_entered");
                        // The entered number is passed to the activity only while the fragment is
                        // attached to an ActivityCallbacks host.
                        FragmentActivity activity = getActivity();
                        if (activity != null && activity instanceof ActivityCallbacks) {
                            ((ActivityCallbacks) activity).showPinEntry(phoneNumber);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The error is shown as received, and Next stays enabled for another
                        // attempt.
                        showError(throwable);
                    }
                });
        addSubscription(s);
    }
}
