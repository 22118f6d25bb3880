/*
 * Product is the model for a catalogue item: plain fields with accessors, constructors that set
 * defaults, a field-by-field copy and an Android Parcelable encoding. create() gives a new product
 * a random UUID id, while copy() keeps the original's id, so the copy refers to the same product.
 * Prices are nullable BigDecimal values, and a product with no tax-inclusive price counts as
 * having no defined price. The parcel constructor and writeToParcel must read and write fields in
 * exactly the same order, and neither referencePrice nor taxIds is part of that encoding.
 */
package com.torbero.sdk;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Product implements Parcelable {

    /**
     * Builds a new product through the default constructor and then overwrites its fields from the
     * original's getters. The BigDecimal and Date references are shared with the original, not
     * duplicated, so a later change to one of those Date objects shows in both products.
     */
    public static Product copy(Product originalProduct) {
        Product product = new Product();
        product.id = originalProduct.getId();
        product.productTypeId = originalProduct.getType();
        product.brand = originalProduct.getBrand();
        product.name = originalProduct.getName();
        product.description = originalProduct.getDescription();
        product.status = originalProduct.getStatus();
        product.handle = originalProduct.getHandle();
        product.sku = originalProduct.getSku();
        product.barcode = originalProduct.getBarcode();
        product.retailPriceExclTax = originalProduct.getRetailPriceExclTax();
        product.taxAmount = originalProduct.getTaxAmount();
        product.retailPriceInclTax = originalProduct.getRetailPriceInclTax();
        product.createdAt = originalProduct.getCreatedAt();
        product.updatedAt = originalProduct.getUpdatedAt();
        product.referencePrice = originalProduct.getReferencePrice();
        product.tileColor = originalProduct.getTileColor();
        product.tileLabel = originalProduct.getTileLabel();
        product.imageUrl = originalProduct.getImageUrl();
        product.deleted = originalProduct.deleted;
        product.sellable = originalProduct.sellable;
        product.purchasable = originalProduct.purchasable;
        return product;
    }

    /**
     * The id is a random UUID string, so each call yields a distinct id. The default constructor
     * instead leaves id null.
     */
    public static Product create() {
        Product product = new Product();
        product.setId(UUID.randomUUID().toString());
        return product;
    }

    /**
     * Defaults are no prices, a reference price that includes tax, an empty modifier list, not
     * deleted, and both sellable and purchasable.
     */
    public Product() {
        // fields initialization
        this.retailPriceInclTax = null;
        this.retailPriceExclTax = null;
        this.taxAmount = null;
        this.referencePrice = ReferencePrice.WITH_TAX;
        this.sku = null;
        this.barcode = null;
        this.modifierSetIds = new ArrayList<>();
        this.deleted = false;
        this.sellable = true;
        this.purchasable = true;
    }

    // region Properties

    private Set<String> taxIds;

    private String id;
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    private String productTypeId;
    public String getType() {
        return productTypeId;
    }

    public void setType(String productTypeId) {
        this.productTypeId = productTypeId;
    }

    private String brand;
    public String getBrand() {
        return brand;
    }
    public void setBrand(String value) {
        brand = value;
    }

    private String name;
    public String getName() {
        return name;
    }
    public void setName(String value) {
        name = value;
    }

    private String description;
    public String getDescription() {
        return description;
    }
    public void setDescription(String value) {
        description = value;
    }

    private String status;
    public String getStatus() {
        return status;
    }
    public void setStatus(String value) {
        status = value;
    }

    private String handle;
    public String getHandle() {
        return handle;
    }
    public void setHandle(String value) {
        handle = value;
    }

    private String sku;
    public String getSku() {
        return sku;
    }

    /**
     * sets the SKU identifier of the product
     * @param value  the product's SKU. Can be null.
     */
    public void setSku(String value) {
        sku = value;
    }

    private String barcode;
    public String getBarcode() {
        return barcode;
    }

    /**
     * sets the barcode of the product, to be used by barcode scanners
     * @param value  the product's barcode. Can be null.
     */
    public void setBarcode(String value) {
        barcode = value;
    }

    private BigDecimal retailPriceExclTax;
    public BigDecimal getRetailPriceExclTax() {
        return retailPriceExclTax;
    }

    private BigDecimal taxAmount;
    @SuppressWarnings("unused")
    public BigDecimal getTaxAmount() {
        return taxAmount;
    }
    public void setTaxAmount(BigDecimal taxAmount) { this.taxAmount = taxAmount; }

    private BigDecimal retailPriceInclTax;
    public BigDecimal getRetailPriceInclTax() {
        return retailPriceInclTax;
    }

    private String tileColor;
    public String getTileColor() {
        return tileColor;
    }
    /**
     * Converts the stored colour string to an Android int colour. Null or empty gives 0, and a
     * string that Color.parseColor cannot read makes it throw IllegalArgumentException. For
     * example, "#FF0000" gives 0xFFFF0000.
     */
    public int getTileColorParsed() {
        return TextUtils.isEmpty(tileColor) ? 0 : Color.parseColor(tileColor);
    }
    public void setTileColor(String value) {
         tileColor = value;
    }

    private String tileLabel;
    public String getTileLabel() {
        return tileLabel;
    }

    private Date createdAt;
    public Date getCreatedAt() {
        return createdAt;
    }
    public void setCreatedAt(Date value) {
        createdAt = value;
    }

    private Date updatedAt;
    public Date getUpdatedAt() {
        return updatedAt;
    }
    public void setUpdatedAt(Date value) {
        updatedAt = value;
    }

    /**
     * The type of reference price that was supplied on product creation
     */
    public enum ReferencePrice {
        /// Reference price includes tax, retailPriceExclTax will be calculated.
        WITH_TAX,
        /// Reference price excludes tax, retailPriceInclTax will be calculated.
        WITHOUT_TAX
    }

    /**
     * Marked transient, so Java serialization skips this field. writeToParcel does not write it
     * either, and the parcel constructor does not run the default constructor, so a product
     * rebuilt from a Parcel has a null reference price.
     */
    private transient ReferencePrice referencePrice;
    public ReferencePrice getReferencePrice() {
        return referencePrice;
    }
    public void setReferencePrice(ReferencePrice value) {
        referencePrice = value;
    }

    private String imageUrl;
    public String getImageUrl() {
        return imageUrl;
    }
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    private List<String> modifierSetIds;
    public List<String> getModifierSetIds() {
        return modifierSetIds;
    }
    /**
     * A null list and an empty list both count as having no modifiers.
     */
    public boolean hasModifiers() {
        return modifierSetIds != null && modifierSetIds.size() > 0;
    }

    private boolean deleted;
    @SuppressWarnings("WeakerAccess")
    public boolean isDeleted() {
        return deleted;
    }
    public void setDeleted(final boolean deleted) {
        this.deleted = deleted;
    }

    private boolean sellable;
    @SuppressWarnings("WeakerAccess")
    public boolean isSellable() {
        return sellable;
    }
    public void setSellable(final boolean sellable) {
        this.sellable = sellable;
    }

    private boolean purchasable;
    @SuppressWarnings("WeakerAccess")
    public boolean isPurchasable() {
        return purchasable;
    }
    public void setPurchasable(final boolean purchasable) {
        this.purchasable = purchasable;
    }

    // endregion

    @SuppressWarnings("WeakerAccess")
    public boolean isProductWithoutDefinedPrice() {
        // Only the tax-inclusive price decides this. A product with just an exclusive price set
        // still counts as having no defined price.
        return getRetailPriceInclTax() == null;
    }

    /**
     * The ids match only when both product ids are equal and non-null, and the variant ids are
     * either both null or equal. For example, ("p1","v1","p1","v1") and ("p1",null,"p1",null) give
     * true, and ("p1","v1","p1",null) gives false. A null first product id gives false even when
     * both product ids are null.
     */
    public static boolean areEqualProductVariant(
            final String productId1,
            final String productVariantId1,
            final String productId2,
            final String productVariantId2) {
        if (productId1 == null || !productId1.equals(productId2)) {
            return false;
        }
        if ((productVariantId1 == null && productVariantId2 == null)
                || productVariantId1 != null && productVariantId1.equals(productVariantId2)) {
            return true;
        }
        return false;
    }

    // region Parcelable implementation

    private Product(Parcel in) {
        // Reads fields in the same order writeToParcel wrote them. Any change to the order or to
        // the set of fields must be made in both places, or values land in the wrong fields.
        id = in.readString();
        productTypeId = in.readString();
        brand = in.readString();
        name = in.readString();
        description = in.readString();
        status = in.readString();
        handle = in.readString();
        sku = in.readString();
        barcode = in.readString();
        // Prices travel as strings, with an empty string read back as null. For example, 12.50 is
        // written as "12.50" and read back as a BigDecimal with the same value and scale.
        String s = in.readString();
        retailPriceExclTax = TextUtils.isEmpty(s) ? null : new BigDecimal(s);
        s = in.readString();
        taxAmount = TextUtils.isEmpty(s) ? null : new BigDecimal(s);
        s = in.readString();
        retailPriceInclTax = TextUtils.isEmpty(s) ? null : new BigDecimal(s);
        tileLabel = in.readString();
        tileColor = in.readString();
        imageUrl = in.readString();
        // The list is created here because this constructor does not run the default one, and
        // readList appends into an existing list.
        modifierSetIds = new ArrayList<>();
        in.readList(modifierSetIds, String.class.getClassLoader());
        // Booleans are stored as ints, 1 for true and 0 for false, and any other value reads as
        // false.
        deleted = in.readInt() == 1;
        sellable = in.readInt() == 1;
        purchasable = in.readInt() == 1;
        // Dates go through Java serialization, and a null date written by writeSerializable reads
        // back as null.
        createdAt = (Date)in.readSerializable();
        updatedAt = (Date)in.readSerializable();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(productTypeId);
        dest.writeString(brand);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(status);
        dest.writeString(handle);
        dest.writeString(sku);
        dest.writeString(barcode);
        // A null price is written as an empty string so the parcel constructor can restore it as
        // null.
        dest.writeString(retailPriceExclTax == null ? "" : retailPriceExclTax.toString());
        dest.writeString(taxAmount == null ? "" : taxAmount.toString());
        dest.writeString(retailPriceInclTax == null ? "" : retailPriceInclTax.toString());
        dest.writeString(tileLabel);
        dest.writeString(tileColor);
        dest.writeString(imageUrl);
        dest.writeList(modifierSetIds);
        dest.writeInt(deleted ? 1 : 0);
        dest.writeInt(sellable ? 1 : 0);
        dest.writeInt(purchasable ? 1 : 0);
        dest.writeSerializable(createdAt);
        dest.writeSerializable(updatedAt);
    }

    /**
     * Android uses this creator to rebuild products, and arrays of them, from a Parcel.
     */
    @SuppressWarnings("NullableProblems")
    public static final Parcelable.Creator<Product> CREATOR
            = new Parcelable.Creator<Product>() {
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    // endregion
}
