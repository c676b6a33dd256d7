/*
 * Shows a splash screen while requesting the family's app customization through NetworkService,
 * applies its background and logo, then opens MainActivity after a 2000 ms delay. onCreate starts
 * the request on an IO thread and receives results on the main thread. onNext stores the bean on
 * the application and hands it to implementCustomization, which runs implementBackground and then
 * implementLogo, linked by Picasso callbacks. Every end point of this chain, including a request
 * error, a null bean and a failed image load, calls goToMainActivity. The CompositeSubscription
 * and CountDownTimer fields are kept so onDestroy can stop the pending request and the timer.
 */
package com.jalnetro.jalnetro.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.response.AppCustomizationBean;
import com.jalnetro.jalnetro.fcm.FCMHelper;
import com.jalnetro.jalnetro.network.NetworkService;
import com.jalnetro.jalnetro.other.AppCustomizationUtils;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SplashScreenActivity extends AppCompatActivity {
    @BindView(R.id.family_logo)
    ImageView familyLogo;
    @BindView(com.jalnetro.freshkbho.R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.parent_rl)
    RelativeLayout parentRl;
    /**
     * Holds the customization request so onDestroy can unsubscribe it; onDestroy checks it for
     * null in case the activity is destroyed before onCreate assigns it.
     */
    private CompositeSubscription subscription;
    /**
     * Assigned only by goToMainActivity and null until then, which is why onDestroy checks it
     * before cancelling.
     */
    private CountDownTimer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subscription = new CompositeSubscription();

        new FCMHelper(this).checkFCMRegistration();

        setContentView(R.layout.splash_screen_layout);
        // Binding has to follow setContentView, because SplashScreenActivity_ViewBinding looks the
        // views up under the window's decor view, and the progressBar call just below needs the
        // bound field.
        ButterKnife.bind(this);

        progressBar.setVisibility(View.VISIBLE);
        // subscribeOn(Schedulers.io()) runs the request off the main thread, and
        // observeOn(AndroidSchedulers.mainThread()) delivers the callbacks on it, which the view
        // updates inside them require.
        subscription.add(
                NetworkService
                .getInstance(getApplicationContext())
                .getAppCustomatization(getString(R.string.family_id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<AppCustomizationBean>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed request still leaves the splash after the delay, and no
                            // customization is stored on the application.
                            progressBar.setVisibility(View.GONE);
                            goToMainActivity();
                        }

                        @Override
                        public void onNext(AppCustomizationBean appCustomizationBean) {
                            // Stored before it is applied, so the bean is kept on the application
                            // even if the image loads below fail.
                            getIWApplication().setAppCustomizationBean(appCustomizationBean);
                            implementCustomization(appCustomizationBean);
                        }
                }));
    }

    private void implementCustomization(AppCustomizationBean appCustomizationBean) {
        // A null bean skips all customization and goes straight to the delayed navigation.
        if (appCustomizationBean != null) {
            progressBar.setVisibility(View.VISIBLE);
            implementBackground(appCustomizationBean);
            // The mobile payment page URL is copied to the IWaiterApplication singleton here, and
            // only for a non-null bean.
            IWaiterApplication.getInstance().setMobilePaymentPageUrl(appCustomizationBean.getMobilePaymentPageUrl());
        } else {
            goToMainActivity();
        }
    }

    /**
     * Final step of the chain, reached from implementBackground once the background is set or
     * skipped. With a logo URL it waits for Picasso's callback before navigating, and a failed
     * load goes through setupDefaultLogo, so navigation still happens.
     */
    private void implementLogo(AppCustomizationBean appCustomizationBean) {
        familyLogo.setVisibility(View.VISIBLE);
        if (appCustomizationBean.getHomeScreenLogo() != null) {
            progressBar.setVisibility(View.VISIBLE);
            Picasso.get().load(appCustomizationBean.getHomeScreenLogo()).into(familyLogo, new Callback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                    goToMainActivity();
                }

                @Override
                public void onError(Exception e) {
                    setupDefaultLogo();
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
            goToMainActivity();
        }
    }

    /**
     * Replaces a logo that failed to load with the launcher icon, then navigates as the success
     * path does.
     */
    private void setupDefaultLogo() {
        familyLogo.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_launcher));
        progressBar.setVisibility(View.GONE);
        goToMainActivity();
    }

    /**
     * Picks one background source in priority order: the image URL, then a gradient when at least
     * one of the two gradient colours is set, then none. For example, a null image with only the
     * first colour set takes the gradient branch. The image load is asynchronous, so in that
     * branch implementLogo runs from onBitmapLoaded rather than here.
     */
    private void implementBackground(final AppCustomizationBean appCustomizationBean) {
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Passing the activity's Resources gives the drawable the device's display
                // density.
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                progressBar.setVisibility(View.GONE);
                parentRl.setBackground(AppCustomizationUtils.createDrawableOpacity(getApplicationContext(), drawable, appCustomizationBean));
                implementLogo(appCustomizationBean);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // A failed background load skips the logo and navigates directly.
                progressBar.setVisibility(View.GONE);
                goToMainActivity();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

         if (appCustomizationBean.getBackgroundImage() != null) {
           Picasso.get().load(appCustomizationBean.getBackgroundImage()).into(target);
            // keep a strong reference so Picasso's target isn't garbage collected
            parentRl.setTag(target);
        } else if (appCustomizationBean.getBackgroundGradientFirst() != null || appCustomizationBean.getBackgroundGradientSecond() != null) {
            parentRl.setBackground(AppCustomizationUtils.createGradient(appCustomizationBean));
            implementLogo(appCustomizationBean);
        } else {
            implementLogo(appCustomizationBean);
        }
    }

    /**
     * Waits 2000 ms before opening MainActivity. The 1000 ms tick interval is unused because
     * onTick is empty. The timer is cancelled in onDestroy, so it does not fire after this
     * activity is gone.
     */
    private void goToMainActivity() {
        timer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Intent startMainScreen = new Intent(SplashScreenActivity.this, MainActivity.class);
                startActivity(startMainScreen);
                // Finishing removes the splash, so Back from MainActivity does not return to it.
                finish();
            }
        }.start();
    }


    /**
     * The cast throws ClassCastException if the running Application is not an IWaiterApplication.
     */
    private IWaiterApplication getIWApplication(){
        return (IWaiterApplication) getApplication();
    }

    /**
     * Clearing the composite unsubscribes the pending request, so its callbacks do not touch views
     * after destruction. The Picasso loads are not covered by this; the timer is cancelled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscription != null) {
            subscription.clear();
        }
        if (timer != null) {
            timer.cancel();
        }
    }
}
