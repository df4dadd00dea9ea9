/*
 * Holds one element of the list returned by load_actu.sendParameters, with fields grouped by the
 * prefixes share_, set_ and x_, plus an optional nested CommentData. The outer class has only
 * getters and no constructor arguments, so nothing in it assigns its values. CommentData has
 * setters as well, so it can also be filled by hand.
 */
package com.telrator.idspace.app;

public class getStruct {
    private String key;
    private String type;
    private String title;
    private String file;
    private String cover;
    private String size;
    /**
     * Boxed Long, so getTimestamp returns null rather than 0 when no value was set.
     */
    private Long timestamp;
    private String vue;
    private String like;
    /**
     * Primitive int, unlike the String certifier in CommentData, so it reads 0 when unset.
     */
    private int certifier;
    private String share;
    private String incomment;
    private String commentaire;
    private String img;
    private String metatype;
    private String inshare;
    private String color;
    private String share_ipost;
    private String share_nom;
    private String share_profil;
    private String share_ccle;
    private String share_date;
    private String share_type;
    /**
     * Null unless a value was assigned; getCommentData hands back this same object, not a copy.
     */
    private CommentData comment_data;
    private String set_comment;
    private String set_satut;
    private String set_share;
    private String set_zone;
    private  String date;
    private String x_profil;
    private String x_name;
    private String x_ipost;
    private String like_in;
    /**
     * Separate from CommentData.isparent. The two flags are read through isIsparent and
     * getIsparent respectively.
     */
    private boolean isparent;


    public String getcolor(){
        return color;
    }
    public CommentData getCommentData() {
        return comment_data;
    }
    public String getShare_ipost() {
        return share_ipost;
    }

    public String getShare_nom() {
        return share_nom;
    }

    public String getShare_profil() {
        return share_profil;
    }

    public String getShare_ccle() {
        return share_ccle;
    }

    public String getShare_date() {
        return share_date;
    }

    public String getShare_type() {
        return share_type;
    }

    public String getSet_comment() {
        return set_comment;
    }

    public String getSet_share() {
        return set_share;
    }

    public String getSet_zone() {
        return set_zone;
    }
    public String getSet_satut(){
        return set_satut;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getSize() {
        return size;
    }

    public String getDate() {
        return date;
    }

    public String getMetatype(){
        return metatype;
    }

    public String getShare(){
        return share;
    }

    public String getInshare(){
        return inshare;
    }

    public String getLike(){
        return like;
    }

    public String getVue(){
        return  vue;
    }

    public String getIncomment(){
        return incomment;
    }

    public String getCommentaire(){
        return commentaire;
    }

    public String getCover(){
        return cover;
    }

    public String getFile() {
        return file;
    }

    public String getImg() {
        return img;
    }

    public String getTitle() {
        return title;
    }

    public String getType(){
        return type;
    }

    public String getKey(){
        return key;
    }

    public String getX_ipost(){
        return x_ipost;
    }

    public String getX_profil(){
        return x_profil;
    }

    public String getX_name(){
        return x_name;
    }

    public String getLike_in(){
        return like_in;
    }

    public boolean isIsparent(){
        return isparent;
    }
    public int getcertifier(){
        return certifier;
    }
    /**
     * Non-static inner class, so creating one with new needs an enclosing getStruct instance, as
     * in outer.new CommentData().
     */
    public class CommentData {

        /**
         * All identifiers here are text, including certifier, which the outer class keeps as an
         * int.
         */
        private String nom,certifier,profil,reponse,value,id,key;
        private Long date;
        private boolean isparent;

        public String getNom() {
            return nom;
        }

        public void setNom(String nom) {
            this.nom = nom;
        }

        private String ipost;

        public String getIpost() {
            return ipost;
        }

        public void setIpost(String ipost) {
            this.ipost = ipost;
        }

        public String getCertifier() {
            return certifier;
        }

        public void setCertifier(String certifier) {
            this.certifier = certifier;
        }

        public String getProfil() {
            return profil;
        }

        public void setProfil(String profil) {
            this.profil = profil;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Unboxes the stored Long into a long, so calling this while date is null throws
         * NullPointerException; set a non-null date first.
         */
        public long getDate() {
            return date;
        }

        /**
         * Accepts a boxed Long, so null can be stored here even though getDate cannot return it.
         */
        public void setDate(Long date) {
            this.date = date;
        }

        public boolean getIsparent() {
            return isparent;
        }

        public void setIsparent(boolean isparent) {
            this.isparent = isparent;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getReponse() {
            return reponse;
        }

        public void setReponse(String reponse) {
            this.reponse = reponse;
        }
    }
}
