package com.w38s;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.jama.carouselview.CarouselView;
import com.jama.carouselview.CarouselViewListener;
import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;
import com.kuotagrosir.v2.pro1.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.d.TransactionsAdapter;
import com.w38s.d.ReviewsAdapter;
import com.w38s.e.DialogUtils;
import com.w38s.e.OrderDialog;
import com.w38s.g.ProviderInfo;
import com.w38s.g.PpobProduct;
import com.w38s.g.TransactionModel;
import com.w38s.g.ReviewModel;
import com.w38s.g.SessionManager;
import com.w38s.utils.DatabaseHelper;
import com.w38s.utils.ApiClient;
import com.w38s.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one product and hosts its reviews and transactions bottom sheets. The product comes either
 * whole in the intent as "productModel" or from a fetch by numeric "id". Both sheets share the
 * paging fields below, so only the open sheet's state is valid.
 */
public class ProductDetailsActivity extends BaseActivity {
	ApiClient apiClient;
	BottomSheetDialog bottomSheet;
	CarouselView carousel;
	Context context;
	/**
	 * 1-based page of the open sheet. It is reset to 1 when a sheet opens, raised by one on each
	 * load-more and lowered again when that page fails.
	 */
	int currentPage;
	String customerId;
	boolean favorite;
	/**
	 * True while a page request is in flight, so repeated scroll events do not request the same
	 * page twice.
	 */
	boolean loading;
	int loadedCount;
	int pendingCount;
	String phoneNumber;
	PpobProduct product;
	ProgressBar progressBar;
	RelativeLayout progressLayout;
	ProviderInfo provider;
	Point screenSize;

	SessionManager session;

	NestedScrollView scrollView;

	RecyclerView recyclerView;

	ReviewsAdapter reviewsAdapter;

	TransactionsAdapter transactionsAdapter;

	WebView webView;

	int totalPages;

	/**
	 * These stay zero until product details load, so the sold and review rows cannot open empty
	 * sheets before then.
	 */
	private int totalSold = 0;
	private int totalReviews = 0;

	int startPage = 1;
	SQLiteDatabase database;
	/**
	 * Fills the views from this.product, which must be non-null. onCreate calls it when the intent
	 * carries the model; otherwise the details response calls it once.
	 */
	private void bindProduct() {
		provider = this.session.getProviderInfo(this.product.getProductId());

		// Without a provider nothing can be shown, so leave the screen and skip all binding below.
		if (provider == null) {
			onBackPressed();

			return;
		}

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(this.product.getName());
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onBackPressed();
			}
		});

		String voucherDescription = this.session.getVoucherDescription(this.product.getProductId(), this.product.getVoucherId());

		// The session-cached description comes first. The server description is rendered later
		// only if this section is still hidden.
		if (voucherDescription != null) {
			if (!voucherDescription.isEmpty()) {
				findViewById(R.id.description).setVisibility(View.VISIBLE);
				String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\"><style type=\"text/css\">@font-face{font-family: 'OpenSans-Regular'; src: url('file:///android_asset/fonts/OpenSans-Regular.ttf');}body{font-family: 'OpenSans-Regular';}</style></head><body>" + voucherDescription + "</body></html>";

				// The asset base URL lets the @font-face reference to the bundled font resolve.
				this.webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
			}
		}

		// Opened once; the favourite listener reads and writes through it on every tap, and
		// onDestroy closes it.
		database = new DatabaseHelper(this).getReadableDatabase();

		// Any row with this voucher_id counts as a favourite, and the delete below removes every
		// such row.
		this.favorite = DatabaseUtils.queryNumEntries(database, "favorites", "voucher_id=" + this.product.getVoucherId(), null) != 0;

		final ImageButton buttonFavorite = findViewById(R.id.buttonFavorite);

		if (this.favorite) {
			buttonFavorite.setImageDrawable(getDrawable(R.drawable.ic_favorite_primary_24dp));
		}

		buttonFavorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The in-memory flag decides whether this tap deletes or inserts; the table is not
				// queried again.
				if (ProductDetailsActivity.this.favorite) {
					ProductDetailsActivity.this.favorite = false;
					database.delete("favorites", "voucher_id=" + ProductDetailsActivity.this.product.getVoucherId(), null);
					buttonFavorite.setImageDrawable(ProductDetailsActivity.this.getDrawable(R.drawable.ic_favorite_border_black_24dp));
					ToastUtils.makeText(view.getContext(), view.getContext().getString(R.string.deleted_from_favorites), Toast.LENGTH_SHORT, ToastUtils.SUCCESS).show();
					return;
				}

				ProductDetailsActivity.this.favorite = true;
				ContentValues values = new ContentValues();
				values.put("product_id", ProductDetailsActivity.this.product.getProductId());
				values.put("provider_id", ProductDetailsActivity.this.product.getProviderId());
				values.put("voucher_id", ProductDetailsActivity.this.product.getVoucherId());
				database.insert("favorites", null, values);
				buttonFavorite.setImageDrawable(ProductDetailsActivity.this.getDrawable(R.drawable.ic_favorite_primary_24dp));
				ToastUtils.makeText(view.getContext(), view.getContext().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT, ToastUtils.SUCCESS).show();
			}
		});

		CollapsingToolbarLayout toolbarLayout = findViewById(R.id.collapsingToolbarLayout);
		toolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
		toolbarLayout.setCollapsedTitleTypeface(getAppTypeface());
		toolbarLayout.setExpandedTitleTypeface(getAppTypeface());

		TextView productName = findViewById(R.id.productName);
		productName.setText(this.session.getProviderInfo(this.product.getProductId()).getTitle());

		((RelativeLayout) productName.getParent()).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(ProductDetailsActivity.this.context, OrderActivity.class);
				intent.putExtra("id", ProductDetailsActivity.this.product.getProductId());
				ProductDetailsActivity.this.startActivity(intent);
			}
		});

		((TextView) findViewById(R.id.providerName)).setText(this.product.getProviderName());
		((TextView) findViewById(R.id.voucher)).setText(this.product.getName());
		((TextView) findViewById(R.id.price)).setText(this.product.getPriceStr());
		((TextView) findViewById(R.id.paymentAmount)).setText(this.product.getPriceStr());

		// Weight is shown only for shipped goods. Below 1000 it is shown as grams, e.g. 999 gives
		// "999 gr". From 1000 up it is kilograms with one decimal, e.g. 1250 gives "1.3 kg".
		if (this.product.getShipping() != 0) {
			TextView weight = findViewById(R.id.weight);
			if (this.product.getWeight() < 1000) {
				weight.setText(this.product.getWeight() + " gr");
			} else {
				weight.setText(roundToOneDecimal(this.product.getWeight() / 1000.0d) + " kg");
			}

			weight.setVisibility(View.VISIBLE);
		}

		if (this.provider != null) {
			TextView labelProviderName = findViewById(R.id.labelProviderName);
			labelProviderName.setText(provider.getName());
			((RelativeLayout) labelProviderName.getParent()).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(ProductDetailsActivity.this.context, OrderActivity.class);
					intent.putExtra("id", ProductDetailsActivity.this.product.getProductId());
					intent.putExtra("provider_id", ProductDetailsActivity.this.product.getProviderId());
					startActivity(intent);
				}
			});
		}

		final MaterialButton buttonBuy = findViewById(R.id.buttonBuy);

		// The first match wins, and the product id is checked before the lowercased name. If
		// nothing matches, the button keeps its layout text.
		if (product.getProductId().startsWith("rental") || product.getProductId().startsWith("sewa")) {
			buttonBuy.setText(R.string.rent);
		} else if (product.getProductId().startsWith("donasi")) {
			buttonBuy.setText(R.string.donation);
		} else if (product.getName().toLowerCase().startsWith("cek")) {
			buttonBuy.setText(R.string.cek);
		} else if (product.getName().toLowerCase().startsWith("bayar")) {
			buttonBuy.setText(R.string.bayar);
		}

		buttonBuy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				OrderDialog orderDialog = new OrderDialog(ProductDetailsActivity.this);
				orderDialog.setProduct(product);
				orderDialog.setCustomerId(customerId);
				orderDialog.setPhoneNumber(phoneNumber);
				orderDialog.setListener(new OrderDialog.OrderDialogListener() {
					@Override
					public void fillPhoneNumber(TextInputEditText textEdit) {
						textEdit.setText(phoneNumber);
					}

					@Override
					public void fillCustomerId(TextInputEditText textEdit) {
						textEdit.setText(customerId);
					}

					@Override
					public void onError(String message) {
						DialogUtils.showMessage(context, message, false);
					}

					@Override
					public void onTransactionCreated(int transactionId) {
						Intent intent = new Intent(context, TransactionDetailsActivity.class);
						intent.putExtra("id", transactionId);
						startActivity(intent);
						finish();
					}
				});
				orderDialog.show();
			}
		});

		// The counts come from the details response. Before it arrives, or when a count is zero,
		// the tap does nothing.
		findViewById(R.id.layoutSold).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (totalSold != 0) {
					showTransactionsSheet();
				}
			}
		});

		findViewById(R.id.layoutReview).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (totalReviews != 0) {
					showReviewsSheet();
				}
			}
		});
	}

	/**
	 * id is the voucher id, taken from the intent "id" or from the passed model. Every outcome
	 * hides the spinner. A server-reported failure also leaves the screen, but a network or parse
	 * error only shows a toast.
	 */
	private void loadProductDetails(int id) {
		Map<String, String> params = this.session.getDefaultParams();
		params.put("requests[product_details][id]", String.valueOf(id));

		new ApiClient(this).post(this.session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
			public void onError(String error) {
				findViewById(R.id.progressBar).setVisibility(View.GONE);
				ToastUtils.makeText(ProductDetailsActivity.this.context, error, Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
			}

			public void onSuccess(String result) {
				findViewById(R.id.progressBar).setVisibility(View.GONE);

				try {
					JSONObject json = new JSONObject(result);

					if (json.getBoolean("success")) {
						if (json.getJSONObject("product_details").getBoolean("success")) {
							final JSONObject product = json.getJSONObject("product_details").getJSONObject("results");

							// The model is built from the response only when none was passed in,
							// and it is bound right away. Later steps in this callback rely on
							// this.product being set.
							if (ProductDetailsActivity.this.product == null) {
								ProductDetailsActivity.this.product = new PpobProduct();
								ProductDetailsActivity.this.product.setVoucherId(product.getInt("id"));
								ProductDetailsActivity.this.product.setCode(product.getString("code"));
								ProductDetailsActivity.this.product.setName(product.getString("name"));
								ProductDetailsActivity.this.product.setImageThumbnail(product.getString("image_thumbnail"));
								ProductDetailsActivity.this.product.setPrice(product.getInt("price"));
								ProductDetailsActivity.this.product.setPriceStr(product.getString("price_str"));
								ProductDetailsActivity.this.product.setShipping(product.getInt("shipping"));
								ProductDetailsActivity.this.product.setShippingFrom(product.getString("shipping_from"));
								ProductDetailsActivity.this.product.setWeight(product.getInt("weight"));
								ProductDetailsActivity.this.product.setMinQty(product.getInt("min_qty"));
								ProductDetailsActivity.this.product.setMaxQty(product.getInt("max_qty"));
								ProductDetailsActivity.this.product.setProductId(product.getString("product_id"));
								ProductDetailsActivity.this.product.setProviderId(product.getJSONObject("provider").getInt("id"));
								ProductDetailsActivity.this.product.setProviderName(product.getJSONObject("provider").getString("name"));
								ProductDetailsActivity.this.bindProduct();
							}

							// An empty "shipping_from" keeps the shipping row hidden.
							if (!product.getString("shipping_from").isEmpty()) {
								TextView shippingAddress = findViewById(R.id.shippingAddress);
								shippingAddress.setText(getString(R.string.shipping_from).replace("{CITY}", product.getString("shipping_from")));
								((RelativeLayout) shippingAddress.getParent()).setVisibility(View.VISIBLE);
							}

							final JSONArray images = product.getJSONArray("images");

							// The carousel is built only when images are enabled and at least one
							// URL came back.
							if (ProductDetailsActivity.this.session.isImagesEnabled()) {
								if (images.length() > 0) {
									ProductDetailsActivity.this.carousel.setSize(images.length());
									ProductDetailsActivity.this.carousel.setResource(R.layout.product_details_carousel_item);
									ProductDetailsActivity.this.carousel.setAutoPlay(false);
									ProductDetailsActivity.this.carousel.enableSnapping(true);
									ProductDetailsActivity.this.carousel.setIndicatorAnimationType(IndicatorAnimationType.THIN_WORM);
									ProductDetailsActivity.this.carousel.setCarouselOffset(OffsetType.CENTER);
									ProductDetailsActivity.this.carousel.setCarouselViewListener(new CarouselViewListener() {
										public void onBindView(View view, int position) {
											ImageView imageView = view.findViewById(R.id.imageView);
											// Slides are square. Height is the screen width minus
											// one pixel, e.g. 1080 wide gives 1079, the same as
											// the header set in onCreate.
											imageView.getLayoutParams().height = ProductDetailsActivity.this.screenSize.x - 1;

											try {
												RequestCreator requestCreator = Picasso.get().load(images.getString(position));
												requestCreator.placeholder(R.drawable.image_default);
												requestCreator.error(R.drawable.image_broken);
												requestCreator.into(imageView);
											} catch (JSONException e) {
												imageView.setImageResource(R.drawable.image_broken);
											}
										}
									});
									ProductDetailsActivity.this.carousel.show();
									ProductDetailsActivity.this.carousel.setVisibility(View.VISIBLE);
								}
							}

							totalSold = product.getInt("total_transactions");
							totalReviews = product.getInt("total_reviews");
							((TextView) findViewById(R.id.sold)).setText(String.valueOf(totalSold));
							((TextView) findViewById(R.id.review)).setText(String.valueOf(totalReviews));

							// Stored in the session keyed by the requested id before it is
							// rendered.
							if (!product.getString("description").isEmpty()) {
								Map<String, String> descriptions = new HashMap<>();
								descriptions.put(String.valueOf(id), product.getString("description"));
								ProductDetailsActivity.this.session.saveProductDescriptions(descriptions);

								LinearLayout description = findViewById(R.id.description);
								// Rendered only when a cached voucher description has not already
								// made the section visible.
								if (description.getVisibility() == View.GONE) {
									description.setVisibility(View.VISIBLE);
									String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\"><style type=\"text/css\">@font-face{font-family: 'OpenSans-Regular'; src: url('file:///android_asset/fonts/OpenSans-Regular.ttf');}body{font-family: 'OpenSans-Regular';}</style></head><body>" + product.getString("description") + "</body></html>";

									ProductDetailsActivity.this.webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
								}
							}
							return;
						}

						ToastUtils.makeText(ProductDetailsActivity.this.context, json.getJSONObject("product_details").getString("message"), Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
						ProductDetailsActivity.this.onBackPressed();

						return;
					}

					ToastUtils.makeText(ProductDetailsActivity.this.context, json.getString("message"), Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
					ProductDetailsActivity.this.onBackPressed();
				} catch (JSONException e) {
					ToastUtils.makeText(ProductDetailsActivity.this.context, e.getMessage(), Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
				}
			}
		});
	}

	/**
	 * Fetches currentPage of reviews and appends them to reviewsAdapter. The open sheet must have
	 * already set currentPage and the adapter.
	 */
	private void loadReviews() {
		this.loading = true;

		Map<String, String> params = this.session.getDefaultParams();
		params.put("requests[voucher_reviews][id]", String.valueOf(this.product.getVoucherId()));
		params.put("requests[voucher_reviews][page]", String.valueOf(this.currentPage));

		this.apiClient.post(this.session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
			public void onError(String error) {
				ProductDetailsActivity.this.loading = false;
				ProductDetailsActivity.this.progressBar.setVisibility(View.GONE);

				// Page 1 shows the full-sheet progress layout; later pages show only the small bar
				// under the list. A later page that failed is asked for again on the next scroll.
				if (ProductDetailsActivity.this.currentPage == 1) {
					ProductDetailsActivity.this.progressLayout.setVisibility(View.GONE);
				} else {
					ProductDetailsActivity.this.currentPage--;
				}

				ToastUtils.makeText(ProductDetailsActivity.this.context, error, Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
			}

			public void onSuccess(String result) {
				if (ProductDetailsActivity.this.currentPage == 1) {
					ProductDetailsActivity.this.progressLayout.setVisibility(View.GONE);
				}

				try {
					JSONObject json = new JSONObject(result);

					if (json.getBoolean("success")) {
						JSONArray reviews = json.getJSONObject("voucher_reviews").getJSONArray("results");
						// Updated on every page response.
						ProductDetailsActivity.this.totalPages = json.getJSONObject("voucher_reviews").getInt("pages");

						for (int i = 0; i < reviews.length(); i++) {
							JSONObject review = reviews.getJSONObject(i);

							ReviewModel reviewModel = new ReviewModel();
							reviewModel.setUser(review.getBoolean("is_user"));
							reviewModel.setName(review.getString("name"));
							reviewModel.setPhone(review.getString("phone"));
							reviewModel.setMessage(review.getString("message"));
							reviewModel.setDate(review.getString("date"));

							ProductDetailsActivity.this.reviewsAdapter.addItem(reviewModel);
						}
					} else {
						ToastUtils.makeText(ProductDetailsActivity.this.context, json.getString("message"), Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
						// As after a network error, the page is asked for again on the next scroll.
						if (ProductDetailsActivity.this.currentPage > 1) {
							ProductDetailsActivity.this.currentPage--;
						}
					}
				} catch (JSONException e) {
					ToastUtils.makeText(ProductDetailsActivity.this.context, e.getMessage(), Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
				}

				// Cleared after any response that arrives, including a false success flag or bad
				// JSON, so a later scroll can request again.
				ProductDetailsActivity.this.loading = false;
				ProductDetailsActivity.this.progressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Same flow as loadReviews, for the transactions sheet and transactionsAdapter.
	 */
	private void loadTransactions() {
		this.loading = true;

		Map<String, String> params = this.session.getDefaultParams();
		params.put("requests[voucher_transactions][id]", String.valueOf(this.product.getVoucherId()));
		params.put("requests[voucher_transactions][page]", String.valueOf(this.currentPage));

		this.apiClient.post(this.session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
			public void onError(String error) {
				ProductDetailsActivity.this.loading = false;
				ProductDetailsActivity.this.progressBar.setVisibility(View.GONE);
				if (ProductDetailsActivity.this.currentPage == 1) {
					ProductDetailsActivity.this.progressLayout.setVisibility(View.GONE);
				} else {
					ProductDetailsActivity.this.currentPage--;
				}
				ToastUtils.makeText(ProductDetailsActivity.this.context, error, Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
			}

			public void onSuccess(String result) {
				if (ProductDetailsActivity.this.currentPage == 1) {
					ProductDetailsActivity.this.progressLayout.setVisibility(View.GONE);
				}

				try {
					JSONObject json = new JSONObject(result);

					if (json.getBoolean("success")) {
						JSONArray transactions = json.getJSONObject("voucher_transactions").getJSONArray("results");
						ProductDetailsActivity.this.totalPages = json.getJSONObject("voucher_transactions").getInt("pages");

						for (int i = 0; i < transactions.length(); i++) {
							JSONObject transaction = transactions.getJSONObject(i);

							TransactionModel transactionModel = new TransactionModel();
							transactionModel.setUser(transaction.getBoolean("is_user"));
							transactionModel.setName(transaction.getString("name"));
							transactionModel.setPhone(transaction.getString("phone"));
							transactionModel.setCustomerId(transaction.getString("customer_id"));
							transactionModel.setDate(transaction.getString("date"));

							ProductDetailsActivity.this.transactionsAdapter.addItem(transactionModel);
						}
					} else {
						ToastUtils.makeText(ProductDetailsActivity.this.context, json.getString("message"), Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
						// As after a network error, the page is asked for again on the next scroll.
						if (ProductDetailsActivity.this.currentPage > 1) {
							ProductDetailsActivity.this.currentPage--;
						}
					}
				} catch (JSONException e) {
					ToastUtils.makeText(ProductDetailsActivity.this.context, e.getMessage(), Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
				}

				ProductDetailsActivity.this.loading = false;
				ProductDetailsActivity.this.progressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * loading is set at once so further scroll events do not post more runs. Inside the posted
	 * run, after the bar is visible, the page number is raised just before the request.
	 */
	final void loadMoreReviews() {
		loading = true;

		progressBar.setVisibility(View.VISIBLE);

		progressBar.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);

				currentPage++;

				loadReviews();
			}
		});
	}

	/**
	 * Same order as loadMoreReviews, for transactions.
	 */
	final void loadMoreTransactions() {
		loading = true;

		progressBar.setVisibility(View.VISIBLE);

		progressBar.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);

				currentPage++;

				loadTransactions();
			}
		});
	}

	/**
	 * Rounds half up to one decimal, e.g. 1.25 times 10 is 12.5, which rounds to 13 and gives 1.3.
	 */
	private double roundToOneDecimal(double weight) {
		return Math.round(weight * 10.0d) / 10.0d;
	}

	/**
	 * Resets the shared paging state and points progressLayout, progressBar and recyclerView at a
	 * new sheet. The first page is requested before the sheet is shown; scroll wiring happens in
	 * the show listener.
	 */
	private void showReviewsSheet() {
		currentPage = 1;
		loading = false;
		totalPages = 0;
		pendingCount = 0;
		loadedCount = 0;

		View view = View.inflate(context, R.layout.product_reviews_dialog, null);
		progressLayout = view.findViewById(R.id.progressLayout);
		progressBar = view.findViewById(R.id.progressBar);
		recyclerView = view.findViewById(R.id.recyclerView);

		final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		reviewsAdapter = new ReviewsAdapter();
		recyclerView.setAdapter(reviewsAdapter);

		loadReviews();

		bottomSheet = new BottomSheetDialog(context);
		bottomSheet.setContentView(view);
		bottomSheet.setCancelable(true);
		bottomSheet.setOnShowListener(new ReviewsSheetShowListener(this, view, linearLayoutManager));
		bottomSheet.show();
	}

	/**
	 * Same as showReviewsSheet, with a new transactions adapter.
	 */
	private void showTransactionsSheet() {
		currentPage = 1;
		loading = false;
		totalPages = 0;
		pendingCount = 0;
		loadedCount = 0;

		View view = View.inflate(context, R.layout.product_transactions_dialog, null);
		progressLayout = view.findViewById(R.id.progressLayout);
		progressBar = view.findViewById(R.id.progressBar);
		recyclerView = view.findViewById(R.id.recyclerView);

		final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		transactionsAdapter = new TransactionsAdapter();
		recyclerView.setAdapter(transactionsAdapter);

		loadTransactions();

		bottomSheet = new BottomSheetDialog(context);
		bottomSheet.setContentView(view);
		bottomSheet.setCancelable(true);
		bottomSheet.setOnShowListener(new TransactionsSheetShowListener(this, view, linearLayoutManager));
		bottomSheet.show();
	}

	/**
	 * The fade matches the enter transition set in onCreate.
	 */
	public void onBackPressed() {
		super.onBackPressed();

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		setContentView(R.layout.product_details_activity);

		// Content draws behind the status bar, which is then made see-through.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
		getWindow().setStatusBarColor(Color.TRANSPARENT);

		phoneNumber = getIntent().getStringExtra("phoneNumber");
		customerId = getIntent().getStringExtra("customerId");
		context = this;
		session = SessionManager.getInstance(this);
		apiClient = new ApiClient(this);
		carousel = findViewById(R.id.carouselView);
		webView = findViewById(R.id.webView);
		// Every link in the description goes to session.openUrl. Returning true keeps the WebView
		// from loading it.
		webView.getSettings().setUserAgentString("WebView");
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				ProductDetailsActivity.this.session.openUrl(url);
				return true;
			}
		});

		screenSize = new Point();
		// The header height comes from this width, so the carousel area is square.
		getWindowManager().getDefaultDisplay().getSize(screenSize);
		((LinearLayout) findViewById(R.id.carouselHeader)).getLayoutParams().height = screenSize.x - 1;

		int productId;

		// A passed model takes precedence over "id". An id of 0 counts as missing and closes the
		// screen. Either way the details are fetched, which fills shipping, images, counts and
		// description.
		if (getIntent().getSerializableExtra("productModel") == null) {
			if (getIntent().getIntExtra("id", 0) == 0) {
				ToastUtils.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT, ToastUtils.ERROR).show();
				onBackPressed();
				return;
			} else {
				productId = getIntent().getIntExtra("id", 0);
			}
		} else {
			product = (PpobProduct) getIntent().getSerializableExtra("productModel");
			bindProduct();
			productId = product.getVoucherId();
		}

		loadProductDetails(productId);
	}

	protected void onDestroy() {
		super.onDestroy();
		if (database != null) {
			database.close();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Shown only in debug mode. Each item flips the image setting and relaunches with the same
		// intent, so the screen is rebuilt under the new setting.
		if (session.isDebugMode()) {
			MenuItem debugMenu;

			if (session.isImagesEnabled()) {
				debugMenu = menu.add(getString(R.string.hide_images));
				debugMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
				debugMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						session.setImagesEnabled(false);
						Intent intent = getIntent();
						intent.putExtra("animation", "");
						startActivity(intent);
						finish();
						return true;
					}
				});
			} else {
				debugMenu = menu.add(getString(R.string.show_images));
				debugMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
				debugMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						session.setImagesEnabled(true);
						Intent intent = getIntent();
						intent.putExtra("animation", "");
						startActivity(intent);
						finish();
						return true;
					}
				});
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Sets or clears the given bits in the window flags. For example, flags 0b0110 with bits
	 * 0b0100 and on false become 0b0010.
	 */
	public void setWindowFlag(int bits, boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();

		winParams.flags = on ? winParams.flags | bits : winParams.flags & (~bits);
		win.setAttributes(winParams);
	}
}
