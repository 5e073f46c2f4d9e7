/*
 * Stand-in for the Google Places SDK's Place, written for this project (the real SDK is not
 * served here and Google's server can't be reached). A place read from the project's place data
 * file (stubs/data/places.json); PlacesClient fills only the fields a request asks for and leaves
 * the others null. Place.Type's lower-case names are Google's place types.
 */
package com.google.android.libraries.places.api.model;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Stores the fields set through Builder and returns them from plain getters; unlike the SDK's
 * abstract Place, this final class has no getters such as getRating or getOpeningHours.
 */
public final class Place {

    /** The fields a request can ask for. */
    public enum Field {
        /**
         * Nine fields only; the SDK's enum also has RATING, OPENING_HOURS and others.
         */
        ID, NAME, ADDRESS, LAT_LNG, PHONE_NUMBER, WEBSITE_URI, ADDRESS_COMPONENTS, TYPES, PHOTO_METADATAS
    }

    /** Google's place types; name().toLowerCase() is the type string ("street_address"). */
    public enum Type {
        /**
         * A subset of the SDK's types; ATM or BANK, for example, are absent here.
         */
        ADMINISTRATIVE_AREA_LEVEL_1, ADMINISTRATIVE_AREA_LEVEL_2, ADMINISTRATIVE_AREA_LEVEL_3,
        AIRPORT, AMUSEMENT_PARK, AQUARIUM, ART_GALLERY, BAKERY, BAR, BEAUTY_SALON, BOWLING_ALLEY,
        CAFE, CASINO, CHURCH, COUNTRY, DENTIST, DOCTOR, ELECTRICIAN, ESTABLISHMENT, FOOD,
        GEOCODE, HAIR_CARE, HEALTH, LAWYER, LOCALITY, LODGING, MOVIE_THEATER, MUSEUM,
        NEIGHBORHOOD, NIGHT_CLUB, PARK, PHYSIOTHERAPIST, PLACE_OF_WORSHIP, PLUMBER,
        POINT_OF_INTEREST, POLITICAL, POSTAL_CODE, POSTAL_TOWN, PREMISE, RESTAURANT,
        ROOFING_CONTRACTOR, ROUTE, RV_PARK, SPA, STORE, STREET_ADDRESS, STREET_NUMBER,
        SUBLOCALITY, SUBLOCALITY_LEVEL_1, ZOO, OTHER
    }

    private final String id;
    private final String name;
    private final String address;
    private final LatLng latLng;
    private final String phoneNumber;
    private final Uri websiteUri;
    private final AddressComponents addressComponents;
    private final List<Type> types;
    private final List<PhotoMetadata> photoMetadatas;

    private Place(Builder b) {
        id = b.id;
        name = b.name;
        address = b.address;
        latLng = b.latLng;
        phoneNumber = b.phoneNumber;
        websiteUri = b.websiteUri;
        addressComponents = b.addressComponents;
        types = b.types;
        photoMetadatas = b.photoMetadatas;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getAddress() { return address; }
    public LatLng getLatLng() { return latLng; }
    public String getPhoneNumber() { return phoneNumber; }
    public Uri getWebsiteUri() { return websiteUri; }
    public AddressComponents getAddressComponents() { return addressComponents; }
    public List<Type> getTypes() { return types; }
    public List<PhotoMetadata> getPhotoMetadatas() { return photoMetadatas; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String id;
        private String name;
        private String address;
        private LatLng latLng;
        private String phoneNumber;
        private Uri websiteUri;
        private AddressComponents addressComponents;
        private List<Type> types;
        private List<PhotoMetadata> photoMetadatas;

        private Builder() { }

        public Builder setId(String v) { id = v; return this; }
        public Builder setName(String v) { name = v; return this; }
        public Builder setAddress(String v) { address = v; return this; }
        public Builder setLatLng(LatLng v) { latLng = v; return this; }
        public Builder setPhoneNumber(String v) { phoneNumber = v; return this; }
        public Builder setWebsiteUri(Uri v) { websiteUri = v; return this; }
        public Builder setAddressComponents(AddressComponents v) { addressComponents = v; return this; }
        public Builder setTypes(List<Type> v) { types = v; return this; }
        public Builder setPhotoMetadatas(List<PhotoMetadata> v) { photoMetadatas = v; return this; }

        public Place build() { return new Place(this); }
    }

    @Override
    public String toString() {
        return "Place{id=" + id + ", name=" + name + ", address=" + address + ", latLng=" + latLng + "}";
    }
}
