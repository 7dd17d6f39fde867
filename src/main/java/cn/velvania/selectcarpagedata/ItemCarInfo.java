/*
 * Holds one car's listing data as plain strings, set field by field through setters and read back
 * by getters, with no validation or conversion. AdapterCarsList reads the image URL, brand, type,
 * day price, number, transmission flag, address, distance and position to fill one row.
 */
package cn.velvania.selectcarpagedata;

public class ItemCarInfo
{
    //      this is item class for AdapterCarsList
    //      it provides the needed data only.
    private String img_url;
    private String carBrand;
    private String carType;
    /**
     * Kept as text, so the adapter shows it exactly as given, with no number formatting.
     */
    private String carDayPrice;
    private String carDayHour;
    private String carNumber;
    /**
     * The adapter compares this with "1" to pick the automatic label, so it must be set before a
     * row is shown; a null value throws there.
     */
    private String isAuto;
    private String hasGps;
    private String carDisplace;
    private String carGrade;
    private String carAddress;
    /**
     * Shown as given, with no units added.
     */
    private String carDistance;
    /**
     * Not a list index: the adapter treats "1" as the recommended flag, and it likewise needs this
     * to be non-null.
     */
    private String position;


    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }
    public String getImg_url() {
        return img_url;
    }

    public String getCarBrand() {
        return carBrand;
    }
    public void setCarBrand(String carBrand) {
        this.carBrand = carBrand;
    }

    public String getCarDayPrice() {
        return carDayPrice;
    }
    public void setCarDayPrice(String carDayPrice) {
        this.carDayPrice = carDayPrice;
    }

    public String getCarDayHour() {
        return carDayHour;
    }
    public void setCarDayHour(String carDayHour) {this.carDayHour = carDayHour;}

    public String getCarNumber() {
        return carNumber;
    }
    public void setCarNumber(String carNumber) {this.carNumber = carNumber;}

    public String getIsAuto() {
        return isAuto;
    }
    public void setIsAuto(String isAuto) {this.isAuto = isAuto;}

    public String getHasGps() {
        return hasGps;
    }
    public void setHasGps(String hasGps) {this.hasGps = hasGps;}

    public String getCarDisplace() {
        return carDisplace;
    }
    public void setCarDisplace(String carDisplace) {this.carDisplace = carDisplace;}

    public String getCarGrade() {
        return carGrade;
    }
    public void setCarGrade(String carGrade) {this.carGrade = carGrade;}

    public String getCarAddress() {
        return carAddress;
    }
    public void setCarAddress(String carAddress) {this.carAddress = carAddress;}

    public String getCarDistance() {
        return carDistance;
    }
    public void setCarDistance(String carDistance) {this.carDistance = carDistance;}

    public String getCarType() {
        return carType;
    }
    public void setCarType(String carType) {
        this.carType = carType;
    }

    public String getPosition() {
        return position;
    }
    public void setPosition(String position) {
        this.position = position;
    }
}
