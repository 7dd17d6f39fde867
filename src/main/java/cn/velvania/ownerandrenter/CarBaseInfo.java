/*
 * Holds a car's basic details as plain strings: plate parts, three-level brand and model fields,
 * gearbox and capacity, and condition fields. There are only getters and setters, with no checks,
 * so each field stays null until set.
 */
package cn.velvania.ownerandrenter;

public class CarBaseInfo {
	/**
	 * The three plate parts are stored separately; a display string has to join them.
	 */
	private String 			licence_pro;
	private String 			licence_code;
	private String 			licence_number;
	
	/**
	 * 车型资料
	 */
    private String carBarndLevel1;
    private String carBrandLevel2;
    private String carBrandLevel3;
    private String gearBox;
    private String capacity;
    
    /**
     * 车况资料
     */
    private String registerTime;
    /**
     * Condition fields are free-form strings; nothing here parses or range-checks them.
     */
    private String load;
    private String road_life;
    private String extraConfig;
    
	public String getLicence_pro() {
		return licence_pro;
	}
	public void setLicence_pro(String licence_pro) {
		this.licence_pro = licence_pro;
	}
	public String getLicence_code() {
		return licence_code;
	}
	public void setLicence_code(String licence_code) {
		this.licence_code = licence_code;
	}
	public String getLicence_number() {
		return licence_number;
	}
	public void setLicence_number(String licence_number) {
		this.licence_number = licence_number;
	}
	public String getCarBarndLevel1() {
		return carBarndLevel1;
	}
	public void setCarBarndLevel1(String carBarndLevel1) {
		this.carBarndLevel1 = carBarndLevel1;
	}
	public String getCarBrandLevel2() {
		return carBrandLevel2;
	}
	public void setCarBrandLevel2(String carBrandLevel2) {
		this.carBrandLevel2 = carBrandLevel2;
	}
	public String getCarBrandLevel3() {
		return carBrandLevel3;
	}
	public void setCarBrandLevel3(String carBrandLevel3) {
		this.carBrandLevel3 = carBrandLevel3;
	}
	public String getGearBox() {
		return gearBox;
	}
	public void setGearBox(String gearBox) {
		this.gearBox = gearBox;
	}
	public String getCapacity() {
		return capacity;
	}
	public void setCapacity(String capacity) {
		this.capacity = capacity;
	}
	public String getRegisterTime() {
		return registerTime;
	}
	public void setRegisterTime(String registerTime) {
		this.registerTime = registerTime;
	}
	public String getLoad() {
		return load;
	}
	public void setLoad(String load) {
		this.load = load;
	}
	public String getRoad_life() {
		return road_life;
	}
	public void setRoad_life(String road_life) {
		this.road_life = road_life;
	}
	public String getExtraConfig() {
		return extraConfig;
	}
	public void setExtraConfig(String extraConfig) {
		this.extraConfig = extraConfig;
	}
}
