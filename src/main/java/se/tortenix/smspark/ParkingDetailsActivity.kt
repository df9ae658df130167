package se.tortenix.smspark

class ParkingDetailsActivity : AppRegRedirectActivity()
